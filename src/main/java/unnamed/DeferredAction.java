/*
 * The screen-share start timeout: if the capture service has not answered the start callback yet,
 * the callback is dropped, the service stopped and Dart told false.
 */
package unnamed;

import android.content.Intent;

import com.soltavex.soltavex.MainActivity;
import com.soltavex.soltavex.SoltavexCaptureService;

public final class DeferredAction implements Runnable {
    public final Callback callback;
    public final MainActivity activity;
    public final Intent intent;
    public final PendingResult result;
    public final int kind;

    public DeferredAction(Callback callback, MainActivity activity, Intent intent, PendingResult result, int kind) {
        this.callback = callback;
        this.activity = activity;
        this.intent = intent;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (SoltavexCaptureService.pendingStartCallback == callback) {
            SoltavexCaptureService.pendingStartCallback = null;
            activity.stopService(intent);
            result.success(false);
        }
    }
}
