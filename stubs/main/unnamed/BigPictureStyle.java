/*
 * Stand-in for androidx.core's NotificationCompat.BigPictureStyle. It is only recognised on a
 * posted notification and read back, never drawn.
 */
package unnamed;

public final class BigPictureStyle extends NotificationStyle {
    public BigPictureStyle() {
        super("androidx.core.app.NotificationCompat$BigPictureStyle");
    }
}
