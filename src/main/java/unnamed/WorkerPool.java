/*
 * The background thread for work that must not wait behind the activity's own executor.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkerPool {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
