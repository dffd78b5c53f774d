/*
 * Test-side stand-in for the app's generated plugin registrant (an engine calls it before Dart
 * runs): tests set onRegister to reach the engine then.
 */
package io.flutter.plugins;

public final class GeneratedPluginRegistrant {
    public static java.util.function.Consumer<unnamed.FlutterEngineHost> onRegister;

    public static void registerWith(unnamed.FlutterEngineHost engine) {
        if (onRegister != null) {
            onRegister.accept(engine);
        }
    }
}
