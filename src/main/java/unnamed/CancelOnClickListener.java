/*
 * Dialog click listener that cancels a CancellationSignal when the dialog reports a click; the
 * clicked index is ignored.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.CancellationSignal;

public final class CancelOnClickListener implements DialogInterface.OnClickListener {

    public final int which;
    public final CancellationSignal signal;

    public CancelOnClickListener(CancellationSignal cancellationSignal, int which) {
        this.which = which;
        this.signal = cancellationSignal;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The 0 case and every other value of which both cancel the signal, so which doesn't
        // change what a click does.
        switch (this.which) {
            case 0:
                this.signal.cancel();
                return;
            default:
                this.signal.cancel();
                return;
        }
    }
}
