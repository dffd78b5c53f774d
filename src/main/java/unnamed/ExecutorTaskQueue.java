/*
 * Collects tasks in a lock-free concurrent queue and, on every enqueue, submits one TaskRunnable
 * built with the code 9 and a reference back to this queue to the given executor.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queues tasks and hands each new one to an {@link ExecutorService} to work the queue off.
 */
public final class ExecutorTaskQueue implements TaskSink {

    public final ExecutorService executor;
    public final ConcurrentLinkedQueue queue;
    public final AtomicBoolean pending;

    public ExecutorTaskQueue(ExecutorService executor) {
        this.executor = executor;
        queue = new ConcurrentLinkedQueue();
        pending = new AtomicBoolean(false);
    }

    @Override
    public final void enqueue(QueuedTask task) {
        // The task is added before the runnable is submitted, so the queue already holds it when
        // the executor starts that runnable.
        queue.add(task);
        TaskRunnable taskRunnable = new TaskRunnable(9, this);
        executor.execute(taskRunnable);
    }
}
