/*
 * Stand-in for androidx.credentials' CredentialProviderPlayServicesImpl (play-services-auth
 * provider). Only the three R8-synthesised lambda bodies are called; each passes the value from a
 * Play services task to the kotlin callback it captured.
 */
package androidx.credentials.playservices;

import unnamed.CredentialResponseCallback;
import unnamed.CredentialStateCallback;
import unnamed.CredentialSuccessCallback;

public final class CredentialProviderPlayServicesImpl {
    private CredentialProviderPlayServicesImpl() {
    }

    public static void $r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc(CredentialSuccessCallback callback, Object value) {
        callback.invoke(value);
    }

    public static void $r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8(CredentialResponseCallback callback, Object value) {
        callback.invoke(value);
    }

    public static void $r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y(CredentialStateCallback callback, Object value) {
        callback.invoke(value);
    }
}
