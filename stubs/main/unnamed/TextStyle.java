/*
 * Stand-in for androidx.core's NotificationCompat.BigTextStyle (kind 0) and InboxStyle (kind 1),
 * merged into one class chosen by kind.
 */
package unnamed;

import android.app.Notification;
import android.os.Bundle;

/**
 * Any kind other than 0 acts as InboxStyle, and apply sets the style on a platform
 * Notification.Builder rather than androidx's builder accessor.
 */
public final class TextStyle extends NotificationStyle {
    private final int kind;
    /** Kind 0: the expanded text. */
    public CharSequence bigText;
    /** Kind 1: the inbox lines. */
    CharSequence[] lines;

    public TextStyle(int kind) {
        super(kind == 0
                ? "androidx.core.app.NotificationCompat$BigTextStyle"
                : "androidx.core.app.NotificationCompat$InboxStyle");
        this.kind = kind;
    }

    @Override
    public void restoreFromExtras(Bundle extras) {
        super.restoreFromExtras(extras);
        if (kind == 0) {
            bigText = extras.getCharSequence("android.bigText");
        } else {
            lines = extras.getCharSequenceArray("android.textLines");
        }
    }

    @Override
    void apply(Notification.Builder builder) {
        super.apply(builder);
        if (kind == 0) {
            builder.setStyle(new Notification.BigTextStyle().bigText(bigText));
        } else {
            Notification.InboxStyle inbox = new Notification.InboxStyle();
            if (lines != null) {
                for (CharSequence line : lines) {
                    inbox.addLine(line);
                }
            }
            builder.setStyle(inbox);
        }
    }
}
