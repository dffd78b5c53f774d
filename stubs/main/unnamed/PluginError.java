/*
 * Stand-in for the google_sign_in_android pigeon FlutterError: an error with a code that the
 * plugin reports back to Dart.
 */
package unnamed;

public class PluginError extends Exception {
    public final String code;

    public PluginError(String code, String message) {
        super(message);
        this.code = code;
    }
}
