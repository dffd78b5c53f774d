/*
 * Stand-in for androidx.core's WindowInsetsCompat: wraps the platform WindowInsets in an
 * implementation (mImpl, a DisplayCutoutInsets) that WindowInsetsUtils fills with the root view's data.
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
     * Wraps insets; both callers pass no view, so no root view data is taken here.
     */
    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets, View view) {
        return new WindowInsetsCompat(Objects.requireNonNull(insets));
    }
}
