/*
 * Background loops chosen by kind. Kind 9 drains an ExecutorTaskQueue one task at a time. Kind 27
 * is SoltavexLiveService's polling loop: it fetches alerts while the service runs, pausing between
 * polls, and ends when shutdownNow interrupts it.
 */
package unnamed;

import android.util.Log;

import com.soltavex.soltavex.SoltavexLiveService;

public final class TaskRunnable implements Runnable {
    private static final long LIVE_POLL_INTERVAL_MS = 15000L;

    public final int kind;
    public final Object owner;

    public TaskRunnable(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        if (kind == 9) {
            ExecutorTaskQueue queue = (ExecutorTaskQueue) owner;
            if (queue.pending.compareAndSet(false, true)) {
                try {
                    Runnable task = (Runnable) queue.queue.poll();
                    if (task != null) {
                        task.run();
                    }
                } finally {
                    queue.pending.set(false);
                    if (!queue.queue.isEmpty()) {
                        queue.executor.execute(new TaskRunnable(9, queue));
                    }
                }
            }
            return;
        }
        SoltavexLiveService service = (SoltavexLiveService) owner;
        try {
            while (service.liveStarted && !Thread.currentThread().isInterrupted()) {
                try {
                    NotificationAlerts.instance.fetchEvents(service, false, () -> service.liveStarted);
                } catch (Exception e) {
                    Log.w("SoltavexLive", "Poll failed: " + e);
                }
                Thread.sleep(LIVE_POLL_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
