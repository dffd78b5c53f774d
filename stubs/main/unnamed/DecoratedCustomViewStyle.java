/*
 * Stand-in for androidx.core's NotificationCompat.DecoratedCustomViewStyle. It is only
 * recognised on a posted notification and read back, never drawn.
 */
package unnamed;

public final class DecoratedCustomViewStyle extends NotificationStyle {
    public DecoratedCustomViewStyle() {
        super("androidx.core.app.NotificationCompat$DecoratedCustomViewStyle");
    }
}
