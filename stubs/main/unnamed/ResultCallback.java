/*
 * Stand-in for the Flutter embedding's MethodChannel.MethodCallHandler. The app's handler declares
 * checked exceptions, so this one does too; MethodChannel turns any exception into an error reply.
 */
package unnamed;

import android.content.pm.PackageManager;

import java.security.NoSuchAlgorithmException;

public interface ResultCallback {
    void onMethodCall(ArgumentMap call, PendingResult result) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException;
}
