/*
 * Stand-in for Google Play services' TaskExecutors: MAIN_THREAD, the executor that tells task
 * listeners on the main thread.
 */
package unnamed;

public final class TaskThreads {
    public static final MainThreadExecutor main = new MainThreadExecutor();

    private TaskThreads() {
    }
}
