/*
 * Receives the PackageInstaller status broadcast for an update session. It maps the status to a
 * string in UpdateChecker.status, then calls check() on the listener that MainActivity registered.
 * A pending user action stores the confirmation Intent in UpdateChecker.pendingIntent. Success
 * cancels notification 2385 and deletes the cached APK, and an invalid package deletes it too. The
 * status string is stored even when no listener is registered, so later reads still see it.
 */
package com.soltavex.soltavex;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;

import unnamed.CheckTask;
import unnamed.UpdateChecker;

public final class SoltavexUpdateResult extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast without a status counts as STATUS_FAILURE and ends as "failed".
        int installerStatus = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // Cleared first so a confirmation intent from an earlier broadcast never survives a newer
        // status.
        UpdateChecker.pendingIntent = null;
        String status = "failed";
        switch (installerStatus) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                UpdateChecker.pendingIntent = intent.getParcelableExtra(
                        Intent.EXTRA_INTENT);
                // Without an EXTRA_INTENT, the status stays "failed".
                if (UpdateChecker.pendingIntent != null) {
                    status = "confirm";
                }
                break;
            case PackageInstaller.STATUS_SUCCESS:
                status = "installed";
                context.getSystemService(NotificationManager.class).cancel(2385);
                // The cached APK is deleted on success and on an invalid package, and kept for
                // every other outcome.
                new File(context.getCacheDir(), "soltavex-update.apk")
                        .delete();
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                status = "failedBlocked";
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                status = "cancelled";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                status = "failedInvalid";
                new File(context.getCacheDir(), "soltavex-update.apk")
                        .delete();
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                status = "failedConflict";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                status = "failedStorage";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                status = "failedIncompatible";
                break;
        }
        UpdateChecker.status = status;
        // This is null when no activity has registered a listener, or after onDestroy cleared it.
        CheckTask checker = UpdateChecker.checkTask;
        if (checker != null) {
            checker.check();
        }
    }
}
