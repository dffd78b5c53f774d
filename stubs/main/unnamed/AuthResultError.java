/*
 * Stand-in for the google_sign_in_android pigeon AuthorizeFailure: a failed authorization that
 * is delivered to Dart as an ordinary (successful) value, not thrown.
 */
package unnamed;

public final class AuthResultError {
    public final AuthResultCode type;
    public final String message;
    public final Object details;

    public AuthResultError(AuthResultCode type, String message, Object details) {
        this.type = type;
        this.message = message;
        this.details = details;
    }
}
