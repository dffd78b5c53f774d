/*
 * Stand-in for the Flutter embedding's FlutterEngine (the engine itself is a host program, not in
 * this repository): its id, JNI, Dart executor with the messenger, navigation channel and lifecycle
 * listeners. Each engine takes the next id.
 */
package unnamed;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.LinkedHashSet;
import java.util.Set;

public class FlutterEngineHost {
    public static long engineId;
    public final long id;
    public final FlutterJNI flutterJNI;
    public final FlutterBinding binding = new FlutterBinding();
    public final NavigationChannel navigationChannel = new NavigationChannel((EngineMessenger) binding.messenger);
    public final Set<EngineAttachListener> lifecycleListeners = new LinkedHashSet<>();

    public FlutterEngineHost(Context context, FlutterJNI flutterJNI, FlutterPlatform platform, boolean waitForRestorationData, boolean automaticallyRegisterPlugins) {
        id = engineId++;
        this.flutterJNI = flutterJNI != null ? flutterJNI : new FlutterJNI();
        if (automaticallyRegisterPlugins) {
            EngineConfigurator.configure(this);
        }
    }

    public void destroy() {
        for (EngineAttachListener listener : lifecycleListeners.toArray(new EngineAttachListener[0])) {
            listener.onEngineWillDestroy();
        }
        flutterJNI.detachFromNativeAndReleaseResources();
    }
}
