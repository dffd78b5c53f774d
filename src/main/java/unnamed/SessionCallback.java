/*
 * Watches the update's PackageInstaller sessions. A session that finishes unsuccessfully while the
 * status still says "installing" ends as "failed", and Dart is told.
 */
package unnamed;

import android.content.pm.PackageInstaller;

public final class SessionCallback extends PackageInstaller.SessionCallback {
    public final PluginContext context;

    public SessionCallback(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onCreated(int sessionId) {
    }

    @Override
    public void onBadgingChanged(int sessionId) {
    }

    @Override
    public void onActiveChanged(int sessionId, boolean active) {
    }

    @Override
    public void onProgressChanged(int sessionId, float progress) {
    }

    @Override
    public void onFinished(int sessionId, boolean success) {
        if (!success && "installing".equals(UpdateChecker.status)) {
            UpdateChecker.status = "failed";
            ((CheckTask) context.installListener).check();
        }
    }
}
