/*
 * Stand-in for a plugin's any-thread result wrapper (as in flutter_webrtc's AnyThreadResult): a
 * method-call result that may be answered from any thread and forwards the reply to the wrapped
 * result on the main thread. A success goes through TaskDispatcher kind 1.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class MethodResult implements PendingResult {
    public final PendingResult result;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MethodResult(PendingResult result) {
        this.result = result;
    }

    @Override
    public void success(Object value) {
        TaskDispatcher reply = new TaskDispatcher(this, 1, value);
        handler.post(() -> reply.check());
    }

    @Override
    public void error(String code, String message, Object details) {
        handler.post(() -> result.error(code, message, details));
    }

    @Override
    public void notImplemented() {
        handler.post(() -> result.notImplemented());
    }
}
