/*
 * Stand-in for Google Play services' GoogleApi, the base of every Play services client. There is
 * no Play services process on this host, so a submitted call runs at once on the calling thread
 * and completes the Task it is given; a call that throws fails the task instead.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public class ApiClient {
    /**
     * Stand-in for Play services' RemoteCall: the work one submitted call does. It must complete
     * the task it is given.
     */
    public interface RemoteCall {
        void start(Task task);
    }

    public final Context context;
    public final Activity activity;
    public final ApiSpec api;

    public ApiClient(Context context, Activity activity, ApiSpec api, Object options, Object settings) {
        this.context = context;
        this.activity = activity;
        this.api = api;
    }

    /**
     * Play services' doWrite (mode 1) and doRead (mode 0); both run the call the same way here.
     * call is what TaskBuilder.build returned.
     */
    public Task submit(int mode, Object call) {
        TaskBuilder.Request request = (TaskBuilder.Request) call;
        Task task = new Task();
        try {
            request.call.start(task);
        } catch (RuntimeException e) {
            task.fail(e);
        }
        return task;
    }
}
