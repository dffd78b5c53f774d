/*
 * Stand-in for the kotlin Function1 callback that androidx.credentials (play-services-auth
 * provider) hands the outcome of a credential state change (clear-state request) to.
 */
package unnamed;

public interface CredentialStateCallback {
    Object invoke(Object value);
}
