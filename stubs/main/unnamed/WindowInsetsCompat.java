/*
 * Stand-in for androidx.core's WindowInsetsCompat: wraps the platform WindowInsets in an
 * implementation (mImpl, a DisplayCutoutInsets) that also carries the root view's data.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;

public final class WindowInsetsCompat {
    public final ViewInsetsHelper mImpl;

    private WindowInsetsCompat(WindowInsets insets) {
        mImpl = new DisplayCutoutInsets(this, insets);
    }

    /**
     * Wraps insets; with an attached view, the root insets and root view data are those of the
     * view's window, as WindowInsetsUtils.getRootInsets reads them.
     */
    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets, View view) {
        WindowInsetsCompat compat = new WindowInsetsCompat(Objects.requireNonNull(insets));
        if (view != null && view.isAttachedToWindow()) {
            ViewInsetsHelper helper = compat.mImpl;
            helper.setRootWindowInsets(WindowInsetsUtils.getRootInsets(view));
            View root = view.getRootView();
            helper.copyRootViewBounds(root);
            helper.applyRootView(root);
            helper.completeRootSetup();
        }
        return compat;
    }
}
