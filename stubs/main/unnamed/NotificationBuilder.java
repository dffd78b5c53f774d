/*
 * Stand-in for androidx.core's NotificationCompat.Builder in the form the app uses it: callers
 * fill the public fields and the template notification directly, then build() makes a platform
 * Notification through android.app.Notification.Builder.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;

public final class NotificationBuilder {
    private static final int MAX_TEXT_LENGTH = 5120;

    /** Template whose icon, when, sound, audio attributes, defaults, vibrate and flags are used. */
    public final Notification notification = new Notification();
    public final Context context;
    private final String channelId;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public CharSequence subText;
    public PendingIntent contentIntent;
    public IconCompat largeIcon;
    public boolean showWhen = true;
    public String category;
    public long timeoutAfter;
    /** Lock-screen visibility, a Notification.VISIBILITY_* value. */
    public int priority;
    /** Notification priority, a Notification.PRIORITY_* value. */
    public int importance;
    public Notification publicVersion;
    /** Posts without sound or vibration. */
    public boolean silent;
    private final ArrayList<Notification.Action> actions = new ArrayList<>();
    private NotificationStyle style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        // The template starts with when = now and audioStreamType = STREAM_DEFAULT (-1).
    }

    /** Cuts text to 5120 characters; null stays null. */
    public static CharSequence toStyledText(CharSequence text) {
        if (text == null || text.length() <= MAX_TEXT_LENGTH) {
            return text;
        }
        return text.subSequence(0, MAX_TEXT_LENGTH);
    }

    public void addFlag(int mask) {
        notification.flags |= mask;
    }

    /** An icon of 0 means no icon. */
    public void addAction(int icon, PendingIntent intent, CharSequence title) {
        actions.add(new Notification.Action.Builder(
                icon == 0 ? null : Icon.createWithResource(context, icon),
                toStyledText(title), intent).build());
    }

    public void setStyle(NotificationStyle style) {
        this.style = style;
    }

    public Notification build() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setWhen(notification.when)
                .setShowWhen(showWhen)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSubText(subText)
                .setContentIntent(contentIntent)
                .setCategory(category)
                .setPublicVersion(publicVersion)
                .setPriority(importance)
                .setVisibility(priority);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon.toIcon());
        }
        if (Build.VERSION.SDK_INT >= 26 && timeoutAfter != 0) {
            builder.setTimeoutAfter(timeoutAfter);
        }
        for (Notification.Action action : actions) {
            builder.addAction(action);
        }
        if (silent) {
            builder.setSound(null, notification.audioAttributes)
                    .setVibrate(null)
                    .setDefaults(notification.defaults
                            & ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
            if (Build.VERSION.SDK_INT >= 26) {
                // Only a group summary may alert, and this notification is never one.
                builder.setGroup("silent")
                        .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            }
        } else {
            builder.setSound(notification.sound, notification.audioAttributes)
                    .setVibrate(notification.vibrate)
                    .setDefaults(notification.defaults);
        }
        if (style != null) {
            style.apply(builder);
        }
        Notification built = builder.build();
        built.flags |= notification.flags;
        if (style != null) {
            style.addCompatExtras(built.extras);
        }
        return built;
    }
}
