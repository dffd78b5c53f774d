/*
 * Stand-in for androidx.core's NotificationCompat.MessagingStyle. apply draws the conversation
 * with the platform MessagingStyle; addCompatExtras stores the user, title and messages in the
 * built notification's extras, from which restoreFromExtras reads them back off a posted
 * notification.
 */
package unnamed;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public final class MessagingStyle extends NotificationStyle {
    public Person mUser;
    public CharSequence mConversationTitle;
    public boolean mIsGroupConversation;
    public final ArrayList<ChatMessage> mMessages = new ArrayList<>();

    public MessagingStyle() {
        super("androidx.core.app.NotificationCompat$MessagingStyle");
    }

    /**
     * androidx's MessagingStyle(Person) throws IllegalArgumentException when the user's name is
     * empty; this stub has no such check.
     */
    public MessagingStyle(Person user) {
        this();
        mUser = user;
    }

    @Override
    void apply(Notification.Builder builder) {
        super.apply(builder);
        Notification.MessagingStyle style = Build.VERSION.SDK_INT >= 28
                ? new Notification.MessagingStyle(mUser.toAndroidPerson())
                : new Notification.MessagingStyle(mUser.mName);
        for (ChatMessage message : mMessages) {
            style.addMessage(message.toAndroidMessage());
        }
        // Before API 28 the platform has no group flag and shows any title it is given.
        if (mIsGroupConversation || Build.VERSION.SDK_INT >= 28) {
            style.setConversationTitle(mConversationTitle);
        }
        if (Build.VERSION.SDK_INT >= 28) {
            style.setGroupConversation(mIsGroupConversation);
        }
        builder.setStyle(style);
    }

    @Override
    void addCompatExtras(Bundle extras) {
        super.addCompatExtras(extras);
        extras.putCharSequence("android.selfDisplayName", mUser.mName);
        extras.putBundle("android.messagingStyleUser", mUser.toBundle());
        extras.putCharSequence("android.hiddenConversationTitle", mConversationTitle);
        if (mConversationTitle != null && mIsGroupConversation) {
            extras.putCharSequence("android.conversationTitle", mConversationTitle);
        }
        Parcelable[] messages = new Parcelable[mMessages.size()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = mMessages.get(i).toBundle();
        }
        // Replaces the platform's own message bundles, which carry no compat Person.
        extras.putParcelableArray("android.messages", messages);
        extras.putBoolean("android.isGroupConversation", mIsGroupConversation);
    }

    /**
     * androidx also restores historic messages from "android.messages.historic" and writes them in
     * addCompatExtras; this stub neither writes nor reads them.
     */
    @Override
    public void restoreFromExtras(Bundle extras) {
        super.restoreFromExtras(extras);
        mMessages.clear();
        Bundle user = extras.getBundle("android.messagingStyleUser");
        if (user != null) {
            mUser = Person.fromBundle(user);
        } else {
            mUser = new Person();
            mUser.mName = extras.getCharSequence("android.selfDisplayName");
        }
        CharSequence title = extras.getCharSequence("android.conversationTitle");
        mConversationTitle = title != null
                ? title
                : extras.getCharSequence("android.hiddenConversationTitle");
        Parcelable[] messages = extras.getParcelableArray("android.messages");
        if (messages != null) {
            for (Parcelable item : messages) {
                if (item instanceof Bundle) {
                    ChatMessage message = ChatMessage.fromBundle((Bundle) item);
                    if (message != null) {
                        mMessages.add(message);
                    }
                }
            }
        }
        mIsGroupConversation = extras.getBoolean("android.isGroupConversation");
    }
}
