/*
 * Stand-in for androidx.core's WindowInsetsCompat.Impl: the implementation behind a
 * WindowInsetsCompat. Root setup runs setRootWindowInsets, copyRootViewBounds, applyRootView and
 * completeRootSetup in that order.
 */
package unnamed;

import android.view.View;

public abstract class ViewInsetsHelper {

    public abstract void setRootWindowInsets(WindowInsetsCompat rootWindowInsets);

    public abstract void copyRootViewBounds(View rootView);

    public abstract void applyRootView(View rootView);

    public abstract void completeRootSetup();

    public abstract WindowInsetsCompat consumeDisplayCutoutInsets();

    public abstract DisplayCutoutCompat getDisplayCutout();
}
