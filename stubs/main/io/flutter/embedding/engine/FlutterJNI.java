/*
 * Stand-in for the Flutter engine's JNI bridge (the engine is a host program, not in this
 * repository). It tracks whether it is attached and what a spawned engine was asked to run.
 */
package io.flutter.embedding.engine;

import java.util.List;

public class FlutterJNI {
    private boolean attached = true;
    public String entrypointFunctionName;
    public String entrypointLibrary;
    public String initialRoute;
    public List<?> entrypointArgs;
    public long engineId;

    public boolean isAttached() {
        return attached;
    }

    public void detachFromNativeAndReleaseResources() {
        attached = false;
    }

    public FlutterJNI spawn(String entrypointFunctionName, String entrypointLibrary, String initialRoute, List<?> entrypointArgs, long engineId) {
        if (!attached) {
            throw new IllegalStateException("Cannot spawn from a detached FlutterJNI");
        }
        FlutterJNI spawned = new FlutterJNI();
        spawned.entrypointFunctionName = entrypointFunctionName;
        spawned.entrypointLibrary = entrypointLibrary;
        spawned.initialRoute = initialRoute;
        spawned.entrypointArgs = entrypointArgs;
        spawned.engineId = engineId;
        return spawned;
    }
}
