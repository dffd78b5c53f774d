/*
 * One run of SoltavexUpdateJob: checks the update server and announces a new version once.
 */
package unnamed;

import android.app.job.JobParameters;
import android.util.Log;

import com.soltavex.soltavex.SoltavexUpdateJob;

public final class UpdateJobTask implements Runnable {
    public final SoltavexUpdateJob service;
    public final int kind;
    public final JobParameters params;

    public UpdateJobTask(SoltavexUpdateJob service, int kind, JobParameters params) {
        this.service = service;
        this.kind = kind;
        this.params = params;
    }

    @Override
    public void run() {
        try {
            // Null when there is no update to offer; a thrown error is only logged, so the job
            // still finishes below.
            UpdateInfo update = UpdateChecker.checkForUpdate(service);
            if (update != null) {
                // Kept so the app can later download and install this update by its code.
                UpdateChecker.availableUpdate = update;
                UpdateChecker.showUpdateNotification(service, update);
            }
        } catch (Throwable t) {
            Log.w("SoltavexUpdateJob", "Update check failed: " + t);
        }
        // Finishes only when the service still holds these same params; otherwise this run does
        // not finish the job.
        if (service.pendingParams == params) {
            // False asks the scheduler not to reschedule this run.
            service.jobFinished(params, false);
        }
    }
}
