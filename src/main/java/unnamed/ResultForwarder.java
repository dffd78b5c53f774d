/*
 * Hands a value computed in the background to a method-channel reply on the activity's UI thread.
 */
package unnamed;

import com.soltavex.soltavex.MainActivity;

public final class ResultForwarder {
    public final MainActivity activity;
    public final int kind;
    public final PendingResult result;

    public ResultForwarder(MainActivity activity, int kind, PendingResult result) {
        this.activity = activity;
        this.kind = kind;
        this.result = result;
    }

    public void forward(Object value) {
        activity.runOnUiThread(() -> result.success(value));
    }
}
