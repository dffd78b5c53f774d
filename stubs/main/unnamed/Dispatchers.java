/*
 * Stand-in for kotlinx.coroutines' Dispatchers.Default and its CoroutineScheduler, as far as
 * Dispatchers.IO uses them: DEFAULT.scheduler runs blocks on daemon worker threads. Blocking blocks
 * may each get a thread of their own, up to IoLimits.maxPoolSize; the others share one worker per
 * processor (at least two).
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Dispatchers {
    public static final DefaultScheduler DEFAULT = new DefaultScheduler();

    private Dispatchers() {
    }

    public static final class DefaultScheduler {
        public final Scheduler scheduler = new Scheduler();
    }

    public static final class Scheduler {
        private final AtomicInteger threadCount = new AtomicInteger();
        private final ThreadFactory threads = runnable -> {
            Thread thread = new Thread(runnable, "DefaultDispatcher-worker-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        private final ThreadPoolExecutor cpu;
        private final ThreadPoolExecutor blocking;

        Scheduler() {
            int cores = Math.max(2, Runtime.getRuntime().availableProcessors());
            cpu = new ThreadPoolExecutor(cores, cores, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threads);
            cpu.allowCoreThreadTimeOut(true);
            blocking = new ThreadPoolExecutor(0, IoLimits.maxPoolSize, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), threads);
        }

        public void dispatch(Runnable block, boolean blocking) {
            (blocking ? this.blocking : cpu).execute(block);
        }
    }
}
