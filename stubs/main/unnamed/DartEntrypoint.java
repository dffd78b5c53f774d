/*
 * Stand-in for the Flutter embedding's DartExecutor.DartEntrypoint: bundle path and function name.
 */
package unnamed;

public final class DartEntrypoint {
    public final String pathToBundle;
    public final String dartEntrypointLibrary;
    public final String dartEntrypointFunctionName;

    public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
        this.pathToBundle = pathToBundle;
        this.dartEntrypointLibrary = null;
        this.dartEntrypointFunctionName = dartEntrypointFunctionName;
    }
}
