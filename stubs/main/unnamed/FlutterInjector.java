/*
 * Stand-in for the Flutter embedding's FlutterInjector: the process-wide holder of the one
 * FlutterLoader (here FlutterEngineState) that every engine group shares.
 */
package unnamed;

public final class FlutterInjector {
    private static FlutterInjector instance;

    public final FlutterEngineState flutterLoader = new FlutterEngineState();

    private FlutterInjector() {
    }

    public static synchronized FlutterInjector instance() {
        if (instance == null) {
            instance = new FlutterInjector();
        }
        return instance;
    }
}
