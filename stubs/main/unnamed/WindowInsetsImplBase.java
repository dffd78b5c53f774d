/*
 * Stand-in for androidx.core's WindowInsetsCompat.Impl20/Impl21: holds the platform insets and the
 * root view's data. Root setup takes the root view's bounds on screen, then its system-UI
 * visibility and the window's visible display frame, and lastly derives rootViewInsets: how far the
 * root view reaches past the visible frame on each side (Insets.NONE without a root view).
 */
package unnamed;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsImplBase extends WindowInsetsImpl {
    public final WindowInsetsCompat host;
    public final WindowInsets platformInsets;
    public WindowInsetsCompat rootWindowInsets;
    public Rect rootViewBounds;
    public Rect visibleFrame;
    public Insets rootViewInsets;
    public int visibilityFlags;

    public WindowInsetsImplBase(WindowInsetsCompat host, WindowInsets platformInsets) {
        this.host = host;
        this.platformInsets = platformInsets;
    }

    @Override
    public void setRootWindowInsets(WindowInsetsCompat rootWindowInsets) {
        this.rootWindowInsets = rootWindowInsets;
    }

    @Override
    public void copyRootViewBounds(View rootView) {
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);
        rootViewBounds = new Rect(location[0], location[1],
                location[0] + rootView.getWidth(), location[1] + rootView.getHeight());
    }

    @Override
    public void applyRootView(View rootView) {
        visibilityFlags = rootView.getWindowSystemUiVisibility();
        visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
    }

    @Override
    public void completeRootSetup() {
        if (rootViewBounds == null || visibleFrame == null) {
            rootViewInsets = Insets.NONE;
            return;
        }
        rootViewInsets = Insets.of(
                Math.max(0, visibleFrame.left - rootViewBounds.left),
                Math.max(0, visibleFrame.top - rootViewBounds.top),
                Math.max(0, rootViewBounds.right - visibleFrame.right),
                Math.max(0, rootViewBounds.bottom - visibleFrame.bottom));
    }
}
