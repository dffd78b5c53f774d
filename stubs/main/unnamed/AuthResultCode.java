/*
 * Stand-in for the google_sign_in_android pigeon AuthorizeFailureType enum.
 */
package unnamed;

public enum AuthResultCode {
    AUTHORIZE_FAILURE
}
