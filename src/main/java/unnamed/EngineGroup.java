/*
 * Starts the shared Flutter loader once, then creates engines, running the Dart entrypoint
 * directly in the first and spawning each later one from the first engine's JNI. Every engine is
 * appended to engines and gets an EngineAttachListener among its lifecycle listeners, and the
 * engine at index 0 is the source of later spawns.
 */
package unnamed;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;

/** Creates engines; every engine after the first is spawned from the first one. */
public final class EngineGroup {
  public final ArrayList engines = new ArrayList();

  public EngineGroup(Context context, String[] dartVmArgs) {
    // Initialize the loader if that hasn't happened yet.
    FlutterEngineState state = (FlutterEngineState) FlutterInjector.instance().flutterLoader;
    // Only an uninitialized loader is started; startInitialization and
    // ensureInitializationComplete run in that order with the application context and the given
    // Dart VM arguments.
    if (!state.initialized) {
      state.startInitialization(context.getApplicationContext());
      state.ensureInitializationComplete(context.getApplicationContext(), dartVmArgs);
    }
  }

  public final FlutterEngineHost createEngine(EngineConfig config) {
    Context context = config.context;
    DartEntrypoint dartEntrypoint = config.dartEntrypoint;
    String initialRoute = config.initialRoute;
    ArrayList dartEntrypointArgs = config.dartEntrypointArgs;
    FlutterPlatform platform = new FlutterPlatform();
    boolean waitForRestorationData = config.waitForRestorationData;
    boolean automaticallyRegisterPlugins = config.automaticallyRegisterPlugins;
    // With no entrypoint given, main in the loader's app bundle path is used, which needs an
    // initialized loader or an AssertionError is thrown.
    if (dartEntrypoint == null) {
      FlutterEngineState state = (FlutterEngineState) FlutterInjector.instance().flutterLoader;
      if (!state.initialized) {
        throw new AssertionError(
            "DartEntrypoints can only be created once a FlutterEngine is created.");
      }
      dartEntrypoint = new DartEntrypoint((String) state.applicationInfo.appBundlePath, "main");
    }
    FlutterEngineHost engine;
    if (this.engines.size() == 0) {
      engine =
          new FlutterEngineHost(
              context, null, platform, waitForRestorationData, automaticallyRegisterPlugins);
      // The first engine gets its route over the navigation channel before the entrypoint runs;
      // spawned engines get it as a spawn argument instead.
      if (initialRoute != null) {
        MethodChannel channel = (MethodChannel) engine.navigationChannel.channel;
        channel.invokeMethod("setInitialRoute", initialRoute, null);
      }
      engine.binding.executeDartEntrypoint(dartEntrypoint, dartEntrypointArgs);
    } else {
      FlutterEngineHost flutterEngine = (FlutterEngineHost) this.engines.get(0);
      // If the first engine's JNI is no longer attached, nothing can be spawned, so Logger.fail
      // throws IllegalStateException without touching engines.
      if (!flutterEngine.flutterJNI.isAttached()) {
        Logger.fail("Spawn can only be called on a fully constructed FlutterEngine");
        return null;
      }
      // The spawned JNI gets the entrypoint function, library, route and arguments, and the new
      // host wraps it, whereas the first branch passes null to the host constructor.
      FlutterJNI spawnedJNI =
          flutterEngine.flutterJNI.spawn(
              dartEntrypoint.dartEntrypointFunctionName,
              dartEntrypoint.dartEntrypointLibrary,
              initialRoute,
              dartEntrypointArgs,
              FlutterEngineHost.engineId);
      engine =
          new FlutterEngineHost(context, spawnedJNI, platform, waitForRestorationData, automaticallyRegisterPlugins);
    }
    // Adding happens only after an engine was built on either path, so a null return leaves the
    // list unchanged.
    this.engines.add(engine);
    EngineAttachListener listener = new EngineAttachListener(this, engine);
    engine.lifecycleListeners.add(listener);
    return engine;
  }
}
