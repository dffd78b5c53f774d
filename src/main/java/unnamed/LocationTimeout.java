/*
 * Ends a single location request that got no fix in time: cancels it and replies null.
 */
package unnamed;

import android.os.CancellationSignal;

public final class LocationTimeout implements Runnable {
    public final LocationResultHolder delivered;
    public final CancellationSignal signal;
    public final PendingResult result;
    public final int kind;

    public LocationTimeout(LocationResultHolder delivered, CancellationSignal signal, PendingResult result, int kind) {
        this.delivered = delivered;
        this.signal = signal;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!delivered.element) {
            delivered.element = true;
            signal.cancel();
            result.success(null);
        }
    }
}
