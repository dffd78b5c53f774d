/*
 * Stand-in for the Flutter embedding's DartExecutor: it owns the engine's messenger and records
 * the entrypoint that Dart runs (the Dart VM is not in this repository).
 */
package unnamed;

import java.util.List;

public class FlutterBinding {
    public final Object messenger = new EngineMessenger();
    public DartEntrypoint entrypoint;
    public List<?> entrypointArgs;

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint, List<?> dartEntrypointArgs) {
        if (entrypoint != null) {
            return;
        }
        entrypoint = dartEntrypoint;
        entrypointArgs = dartEntrypointArgs;
    }
}
