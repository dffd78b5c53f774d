/*
 * Stand-in for androidx.core's NotificationCompat.ProgressStyle. It is only recognised on a
 * posted notification and read back, never drawn.
 */
package unnamed;

public final class ProgressStyle extends NotificationStyle {
    public ProgressStyle() {
        super("androidx.core.app.NotificationCompat$ProgressStyle");
    }
}
