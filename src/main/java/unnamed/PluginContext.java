/*
 * State of the in-app update manager that MainActivity builds for each configured engine.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class PluginContext {
    public final int kind;
    public Object activity;
    public Object channel;
    public Context context;
    public SharedPreferences preferences;
    public Object installListener;
    public Object packageInstaller;
    public Object sessionCallback;

    public PluginContext(int kind) {
        this.kind = kind;
    }

    /**
     * The checked update, when Dart asks for no code or for its code.
     */
    public static UpdateInfo updateInfoFor(Long code) {
        UpdateInfo update = UpdateChecker.availableUpdate;
        if (update == null || (code != null && code != update.versionCode)) {
            throw new IllegalStateException("No such update");
        }
        return update;
    }
}
