/*
 * One-argument callbacks of the activity and the screen-share service, chosen by kind. Kind 5
 * tells whether a display mode has the physical size of the captured current mode. Kind 6 answers
 * the pending startScreenShareService call with whether the service went to the foreground.
 */
package unnamed;

import android.view.Display;

public final class Callback {
    public final int kind;
    public final Object captured;

    public Callback(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    public Object accept(Object value) {
        if (kind == 5) {
            Display.Mode current = (Display.Mode) captured;
            Display.Mode mode = (Display.Mode) value;
            return mode.getPhysicalWidth() == current.getPhysicalWidth() && mode.getPhysicalHeight() == current.getPhysicalHeight();
        }
        ((PendingResult) captured).success(value);
        return null;
    }
}
