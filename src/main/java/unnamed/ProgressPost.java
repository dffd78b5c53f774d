/*
 * Tells Dart the update download's progress in percent, as downloadProgress.
 */
package unnamed;

public final class ProgressPost implements Runnable {
    public final PluginContext context;
    public final int percent;
    public final int kind;

    public ProgressPost(PluginContext context, int percent, int kind) {
        this.context = context;
        this.percent = percent;
        this.kind = kind;
    }

    /**
     * Passing null as the callback ignores Dart's answer; percent goes as an Integer.
     */
    @Override
    public void run() {
        ((MethodChannel) context.channel).invokeMethod("downloadProgress", percent, null);
    }
}
