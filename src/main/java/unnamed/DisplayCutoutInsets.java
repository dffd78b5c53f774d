/*
 * Window-insets implementation that adds display-cutout support to WindowInsetsImplBase, wrapping
 * the platform cutout and turning consumed cutout insets into a new WindowInsetsCompat.
 */
package unnamed;

import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.Objects;

public class DisplayCutoutInsets extends WindowInsetsImplBase {

    public DisplayCutoutInsets(WindowInsetsCompat windowInsetsCompat, WindowInsets windowInsets) {
        super(windowInsetsCompat, windowInsets);
    }

    @Override
    public WindowInsetsCompat consumeDisplayCutoutInsets() {
        // The consumed platform insets are wrapped with a null view, so the result carries no
        // root-view data.
        return WindowInsetsCompat.toWindowInsetsCompat(platformInsets.consumeDisplayCutout(), null);
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DisplayCutoutInsets)) {
            return false;
        }

        DisplayCutoutInsets displayCutoutInsets = (DisplayCutoutInsets) obj;
        if (Objects.equals(platformInsets, displayCutoutInsets.platformInsets) && Objects.equals(rootViewInsets, displayCutoutInsets.rootViewInsets)) {
            // All three must match: platform insets, root view insets, and visibility flags
            // through WindowInsetsImpl.visibilityEquals.
            return WindowInsetsImpl.visibilityEquals(visibilityFlags, displayCutoutInsets.visibilityFlags);
        }
        return false;
    }

    @Override
    public DisplayCutoutCompat getDisplayCutout() {
        DisplayCutout displayCutout = platformInsets.getDisplayCutout();
        // A window without a cutout yields null rather than an empty wrapper.
        if (displayCutout == null) {
            return null;
        }
        return new DisplayCutoutCompat(displayCutout);
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Hashing only the platform insets stays consistent with equals, since equal objects
        // always have equal platform insets.
        return platformInsets.hashCode();
    }
}
