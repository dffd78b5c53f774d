/*
 * Stand-in for the Flutter embedding's FlutterEngineGroup.Options: what EngineGroup.createEngine
 * builds an engine from. A null dartEntrypoint means main in the loader's bundle.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

public final class EngineConfig {
    public final Context context;
    public DartEntrypoint dartEntrypoint;
    public String initialRoute;
    public ArrayList dartEntrypointArgs;
    public boolean waitForRestorationData = false;
    public boolean automaticallyRegisterPlugins = true;

    public EngineConfig(Context context) {
        this.context = context;
    }
}
