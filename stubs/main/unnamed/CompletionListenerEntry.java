/*
 * Stand-in for Google Play services' completion-listener entry: a listener and the executor it
 * is told on when its task completes.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class CompletionListenerEntry {
    private final Executor executor;
    private final SuccessListener listener;

    public CompletionListenerEntry(Executor executor, SuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public void onComplete(final Task task) {
        executor.execute(() -> listener.onSuccess(task));
    }
}
