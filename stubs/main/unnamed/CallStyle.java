/*
 * Stand-in for androidx.core's NotificationCompat.CallStyle. It is only recognised on a
 * posted notification and read back, never drawn.
 */
package unnamed;

public final class CallStyle extends NotificationStyle {
    public CallStyle() {
        super("androidx.core.app.NotificationCompat$CallStyle");
    }
}
