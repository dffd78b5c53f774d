/*
 * Installs the downloaded and verified update: writes the cached APK into a PackageInstaller
 * session and commits it; the outcome arrives as a broadcast to SoltavexUpdateResult. With
 * autoInstall the session asks not to need the user (API 31).
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.soltavex.soltavex.SoltavexUpdateResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * check() runs on UpdateChecker.checkExecutor through InstallTask, and any exception it throws,
 * including the wrapped IOException, reaches Dart as the "update" error.
 */
public final class InstallRequest implements Condition {
    public final PluginContext context;
    /**
     * Null accepts whatever update was last checked; otherwise it must equal that update's
     * versionCode.
     */
    public final Long code;
    public final boolean autoInstall;

    public InstallRequest(PluginContext context, Long code, boolean autoInstall) {
        this.context = context;
        this.code = code;
        this.autoInstall = autoInstall;
    }

    @Override
    public Object check() {
        // Throws "No such update" when nothing was checked or the code differs, before any file or
        // session is touched.
        UpdateInfo update = PluginContext.updateInfoFor(code);
        UpdateInfo pending = UpdateChecker.pendingUpdate;
        // Each check makes a new UpdateInfo, so the downloaded release is matched by its hash.
        if (pending == null || !pending.sha256.equals(update.sha256)) {
            throw new IllegalStateException("Update not downloaded");
        }
        // A missing file gives length 0 here, then FileNotFoundException below, which abandons the
        // session.
        File apk = new File(context.context.getCacheDir(), "soltavex-update.apk");
        PackageInstaller installer = (PackageInstaller) context.packageInstaller;
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.context.getPackageName());
        params.setSize(apk.length());
        // setRequireUserAction exists only from API 31, so older devices always ask the user.
        if (autoInstall && Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        try {
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try {
                    try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                        // Copies in 128 KiB chunks; read returns -1 only at end of file.
                        byte[] buffer = new byte[131072];
                        int read;
                        while ((read = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, read);
                        }
                        // Flushes the written bytes to storage before the stream closes and the
                        // session commits.
                        session.fsync(out);
                    }
                    Intent intent = new Intent(context.context, SoltavexUpdateResult.class);
                    // Using sessionId as the request code gives each session its own
                    // PendingIntent; from API 31 mutability must be stated, and a mutable one lets
                    // the installer add its result extras.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                    session.commit(PendingIntent.getBroadcast(context.context, sessionId, intent, flags).getIntentSender());
                } catch (IOException | RuntimeException e) {
                    session.abandon();
                    throw e;
                }
            }
        } catch (IOException e) {
            // check() declares no checked exceptions, so IOException is wrapped.
            throw new UncheckedIOException(e);
        }
        // Means only that the session was committed; success or failure arrives later.
        return "installing";
    }
}
