/*
 * Update-manager work chosen by kind. Kind 0 is the install listener: it tells Dart the current
 * UpdateChecker.status as installStatus. Kind 1 is the "check" call: it asks the update server,
 * keeps the result as availableUpdate and answers null or the update, whose code Dart sends back
 * to download and install it.
 */
package unnamed;

import kotlin.Unit;

public final class CheckTask implements Condition {
    public final PluginContext context;
    public final int kind;

    public CheckTask(PluginContext context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public Object check() {
        if (kind == 0) {
            ((MethodChannel) context.channel).invokeMethod("installStatus", UpdateChecker.status, null);
            return Unit.INSTANCE;
        }
        UpdateInfo update = UpdateChecker.checkForUpdate(context.context);
        UpdateChecker.availableUpdate = update;
        if (update == null) {
            return null;
        }
        return MapBuilder.of(new Pair("code", update.versionCode), new Pair("versionName", update.versionName),
                new Pair("bytes", update.size), new Pair("notes", update.notes));
    }
}
