/*
 * Stands in for the device's PackageInstaller.Session commit. Robolectric's own session reports
 * success the moment a session is committed, through a status broadcast that carries no status;
 * on a device the installer decides later and says what it decided. This shadow keeps the commit's
 * status receiver, and Host.installResult sends the installer's answer to it. Enabled with
 * shadows=host.InstallSessionShadow in robolectric.properties or @Config(shadows = ...).
 */
package host;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallSessionShadow extends ShadowPackageInstaller.ShadowSession {
    /** Where the installer reports this session's outcome; null until committed. */
    public IntentSender statusReceiver;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        this.statusReceiver = statusReceiver;
    }
}
