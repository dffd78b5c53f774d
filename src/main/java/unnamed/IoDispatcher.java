/*
 * A singleton coroutine dispatcher that passes every runnable, whatever the context, to the
 * default dispatcher's scheduler with the flag true, and serves narrowed views at or above
 * IoLimits.maxPoolSize with itself.
 */
package unnamed;

public final class IoDispatcher extends CoroutineDispatcher {

    public static final IoDispatcher IO = new IoDispatcher();

    @Override
    public final void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        Dispatchers.DEFAULT.scheduler.dispatch(runnable, true);
    }

    @Override
    public final CoroutineDispatcher limitedParallelism(int parallelism) {
        CloseHelper.checkParallelism(parallelism);
        // After CloseHelper.checkParallelism has validated the value, a request at or above
        // IoLimits.maxPoolSize gets the shared instance itself; smaller values go through the base
        // class.
        if (parallelism >= IoLimits.maxPoolSize) {
            return this;
        } else {
            return super.limitedParallelism(parallelism);
        }
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
