/*
 * Stand-in for androidx.core's NotificationCompat.MessagingStyle.Message: one line of a
 * conversation notification, kept in the notification extras as a Bundle.
 */
package unnamed;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;

public final class ChatMessage {
    private final CharSequence text;
    private final long timestamp;
    private final Person person;

    public ChatMessage(CharSequence text, long timestamp, Person person) {
        this.text = text;
        this.timestamp = timestamp;
        this.person = person;
    }

    /**
     * "person" is what fromBundle reads back. "sender" and, on API 28+, "sender_person" are the
     * keys the platform reads when it redraws the conversation from the extras.
     */
    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putCharSequence("text", text);
        bundle.putLong("time", timestamp);
        if (person != null) {
            bundle.putCharSequence("sender", person.mName);
            bundle.putBundle("person", person.toBundle());
            if (Build.VERSION.SDK_INT >= 28) {
                bundle.putParcelable("sender_person", person.toAndroidPerson());
            }
        }
        return bundle;
    }

    /** Returns null for a bundle without both text and time. */
    static ChatMessage fromBundle(Bundle bundle) {
        if (!bundle.containsKey("text") || !bundle.containsKey("time")) {
            return null;
        }
        Person person;
        Bundle personBundle = bundle.getBundle("person");
        CharSequence senderName = bundle.getCharSequence("sender");
        if (personBundle != null) {
            person = Person.fromBundle(personBundle);
        } else if (senderName != null) {
            person = new Person();
            person.mName = senderName;
        } else {
            person = null;
        }
        return new ChatMessage(bundle.getCharSequence("text"), bundle.getLong("time"), person);
    }

    Notification.MessagingStyle.Message toAndroidMessage() {
        if (Build.VERSION.SDK_INT >= 28) {
            return new Notification.MessagingStyle.Message(text, timestamp,
                    person != null ? person.toAndroidPerson() : null);
        }
        return new Notification.MessagingStyle.Message(text, timestamp,
                person != null ? person.mName : null);
    }
}
