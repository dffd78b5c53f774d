/*
 * Stand-in for the Flutter embedding's GeneratedPluginRegister: registers the generated plugins
 * with an engine. No plugins are in this repository, so it logs that none were found.
 */
package unnamed;

import android.util.Log;

public final class EngineConfigurator {
    public static void configure(FlutterEngineHost engine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngineHost.class).invoke(null, engine);
        } catch (ReflectiveOperationException e) {
            Log.w("GeneratedPluginsRegister", "No GeneratedPluginRegistrant for engine " + engine.id);
        }
    }
}
