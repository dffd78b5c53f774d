/*
 * Stand-in for the kotlin Function1 callback that androidx.credentials (play-services-auth
 * provider) hands the success value of a credential request to.
 */
package unnamed;

public interface CredentialSuccessCallback {
    Object invoke(Object value);
}
