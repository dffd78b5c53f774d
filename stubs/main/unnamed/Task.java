/*
 * Stand-in for Google Play services' Task implementation (Task<Void> here). It completes once,
 * successfully or with an exception; completing flushes the queued completion listeners, and
 * notifyIfComplete flushes listeners queued after completion.
 */
package unnamed;

public final class Task {
    /** The ListenerQueue of completion listeners still to be told. */
    public final Object listeners = new ListenerQueue();
    private boolean complete;
    private Exception exception;

    /** Whether the task completed successfully (Boolean). */
    public Object result() {
        synchronized (this) {
            return Boolean.valueOf(complete && exception == null);
        }
    }

    public void succeed() {
        finish(null);
    }

    public void fail(Exception e) {
        finish(e);
    }

    private void finish(Exception e) {
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            exception = e;
        }
        ((ListenerQueue) listeners).flush(this);
    }

    public void notifyIfComplete() {
        synchronized (this) {
            if (!complete) {
                return;
            }
        }
        ((ListenerQueue) listeners).flush(this);
    }
}
