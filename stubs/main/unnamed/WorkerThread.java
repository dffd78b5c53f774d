/*
 * Stand-in for the record plugin's RecorderDispatcher: the recorder's own started HandlerThread.
 */
package unnamed;

import android.os.HandlerThread;

public final class WorkerThread {
    public final Object thread;

    public WorkerThread(String name) {
        HandlerThread handlerThread = new HandlerThread(name);
        handlerThread.start();
        thread = handlerThread;
    }
}
