/*
 * Runs as the periodic job that MainActivity schedules under id 2385. It declines while the
 * activity is in the foreground or when notifications cannot be shown. Otherwise it runs
 * UpdateJobTask on a single background thread and keeps the job parameters in pendingParams, which
 * stop and destroy clear.
 */
package com.soltavex.soltavex;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.NotificationAlerts;
import unnamed.UpdateJobTask;

public final class SoltavexUpdateJob extends JobService {

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile JobParameters pendingParams;

    @Override
    public final boolean onStartJob(JobParameters params) {
        // && binds tighter than ||, so the job declines when liveMode is set, or on API 33 and
        // above without POST_NOTIFICATIONS, or when notifications are disabled.
        if (NotificationAlerts.liveMode ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED ||
                !getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            return false;
        }
        pendingParams = params;
        executor.execute(new UpdateJobTask(this, 26, params));
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        pendingParams = null;
        // Returning true asks JobScheduler to reschedule the stopped run.
        return true;
    }

    @Override
    public final void onDestroy() {
        pendingParams = null;
        executor.shutdownNow();
        super.onDestroy();
    }
}
