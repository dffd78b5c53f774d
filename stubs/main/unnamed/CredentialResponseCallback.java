/*
 * Stand-in for the kotlin Function1 callback that androidx.credentials (play-services-auth
 * provider) hands the response of a credential request to.
 */
package unnamed;

public interface CredentialResponseCallback {
    Object invoke(Object value);
}
