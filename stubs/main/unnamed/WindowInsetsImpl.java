/*
 * Stand-in for androidx.core's WindowInsetsCompat.Impl20 as far as it is used: how two system-UI
 * visibility values are compared (only the hide-navigation and fullscreen flags, 2 and 4, count).
 */
package unnamed;

public abstract class WindowInsetsImpl extends ViewInsetsHelper {

    public static boolean visibilityEquals(int a, int b) {
        return (a & 6) == (b & 6);
    }
}
