/*
 * Runs a JobTask on one background thread, but only when notifications can be posted, neither the
 * live service nor the foreground activity is active, and an alert key is stored. Each start, stop
 * and destroy increments jobGeneration, so a value captured by a task stops matching the field
 * once the job is stopped or restarted.
 */
package com.soltavex.soltavex;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.JobTask;
import unnamed.NotificationAlerts;

public final class SoltavexAlertJob extends JobService {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile int jobGeneration;
    @Override
    public final boolean onStartJob(JobParameters params) {
        NotificationAlerts alerts = NotificationAlerts.instance;
        if (NotificationAlerts.canPostNotifications(this) && !SoltavexLiveService.liveActive
                && !NotificationAlerts.liveMode && alerts.loadAlertKey(this) != null) {
            jobGeneration++;
            int generation = jobGeneration;
            executor.execute(new JobTask(generation, 1, this, params));
            // Returning true tells JobScheduler the work continues after this method returns.
            return true;
        }
        return false;
    }
    @Override
    public final boolean onStopJob(JobParameters params) {
        ++jobGeneration;
        // Returning true asks JobScheduler to reschedule the interrupted job.
        return true;
    }
    @Override
    public final void onDestroy() {
        ++jobGeneration;
        executor.shutdownNow();
        super.onDestroy();
    }
}
