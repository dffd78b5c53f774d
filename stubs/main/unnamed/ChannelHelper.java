/*
 * Stand-in for the record plugin's RecorderWrapper as far as TaskDispatcher kinds 5-7 use it: the
 * channel that tells Dart about config changes, the recorder's worker thread and its controller.
 * replyError answers a call with the plugin's "record" error.
 */
package unnamed;

public final class ChannelHelper {
    public final MethodChannel channel;
    public final WorkerThread worker;
    public final RecorderController controller;

    public ChannelHelper(MethodChannel channel, WorkerThread worker, RecorderController controller) {
        this.channel = channel;
        this.worker = worker;
        this.controller = controller;
    }

    public static void replyError(PendingResult result, Exception e) {
        result.error("record", e.getMessage(), null);
    }
}
