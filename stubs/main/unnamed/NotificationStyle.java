/*
 * Stand-in for androidx.core's NotificationCompat.Style: the part every style shares. It names
 * the style in the extras under the compat template key, carries the big title and summary
 * text, and reads them back from a posted notification's extras.
 */
package unnamed;

import android.app.Notification;
import android.os.Bundle;

public abstract class NotificationStyle {
    private final String className;
    CharSequence bigContentTitle;
    CharSequence summaryText;

    NotificationStyle(String className) {
        this.className = className;
    }

    String getClassName() {
        return className;
    }

    public void restoreFromExtras(Bundle extras) {
        bigContentTitle = extras.getCharSequence("android.title.big");
        summaryText = extras.getCharSequence("android.summaryText");
    }

    /**
     * Called before the platform builder builds. Subclasses call this first, then set their
     * platform style. The builder's extras are copied into the built notification.
     */
    void apply(Notification.Builder builder) {
        Bundle extras = builder.getExtras();
        if (bigContentTitle != null) {
            extras.putCharSequence("android.title.big", bigContentTitle);
        }
        if (summaryText != null) {
            extras.putCharSequence("android.summaryText", summaryText);
        }
    }

    /** Called on the built notification's extras. */
    void addCompatExtras(Bundle extras) {
        extras.putString("androidx.core.app.extra.COMPAT_TEMPLATE", getClassName());
    }
}
