/*
 * Builds a WindowInsetsCompat from a view's root window insets and fills its implementation with
 * those insets and the root view's data, or returns null when the platform reports no root insets.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsUtils {

    public static WindowInsetsCompat getRootInsets(View view) {
        WindowInsets rootInsets = view.getRootWindowInsets();
        // getRootWindowInsets gives null while the view is not attached to a window, so callers
        // must handle a null result.
        if (rootInsets == null) {
            return null;
        }
        WindowInsetsCompat compat = WindowInsetsCompat.toWindowInsetsCompat(rootInsets, null);
        ViewInsetsHelper helper = compat.mImpl;
        // The steps run in this order: the compat is set as its own root insets, then the root
        // view's bounds are copied, the root view applied, and setup completed last.
        helper.setRootWindowInsets(compat);
        View root = view.getRootView();
        helper.copyRootViewBounds(root);
        helper.applyRootView(root);
        helper.completeRootSetup();
        return compat;
    }
}
