/*
 * Stand-in for kotlinx.coroutines' CoroutineDispatcher: runs blocks somewhere. Its
 * limitedParallelism gives a view that runs at most that many of its blocks at once: blocks wait in
 * the view's queue, and each running slot is a worker, dispatched through this dispatcher, that
 * runs queued blocks one after another until the queue is empty.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CoroutineDispatcher {

    public abstract void dispatch(CoroutineContext context, Runnable block);

    public CoroutineDispatcher limitedParallelism(int parallelism) {
        CloseHelper.checkParallelism(parallelism);
        return new Limited(this, parallelism);
    }

    static final class Limited extends CoroutineDispatcher {
        final CoroutineDispatcher parent;
        final int parallelism;
        final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
        final AtomicInteger running = new AtomicInteger();

        Limited(CoroutineDispatcher parent, int parallelism) {
            this.parent = parent;
            this.parallelism = parallelism;
        }

        @Override
        public void dispatch(CoroutineContext context, Runnable block) {
            queue.add(block);
            if (takeSlot()) {
                parent.dispatch(context, () -> work());
            }
        }

        private boolean takeSlot() {
            while (true) {
                int n = running.get();
                if (n >= parallelism) {
                    return false;
                }
                if (running.compareAndSet(n, n + 1)) {
                    return true;
                }
            }
        }

        private void work() {
            do {
                Runnable block;
                while ((block = queue.poll()) != null) {
                    try {
                        block.run();
                    } catch (Throwable e) {
                        // As a coroutine's uncaught failure: the thread's handler gets it and the
                        // worker goes on with the queue.
                        Thread thread = Thread.currentThread();
                        thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
                    }
                }
                running.decrementAndGet();
                // A block queued after the last poll but before the slot was given back found no
                // free slot: take one again and run it here.
            } while (!queue.isEmpty() && takeSlot());
        }
    }
}
