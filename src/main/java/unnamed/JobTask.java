/*
 * One run of SoltavexAlertJob: fetches and posts alerts while the job's generation is unchanged,
 * then finishes the job unless it was stopped or restarted meanwhile.
 */
package unnamed;

import android.app.job.JobParameters;
import android.util.Log;

import com.soltavex.soltavex.SoltavexAlertJob;

public final class JobTask implements Runnable {
    public final int generation;
    public final int kind;
    public final SoltavexAlertJob job;
    public final JobParameters params;

    public JobTask(int generation, int kind, SoltavexAlertJob job, JobParameters params) {
        this.generation = generation;
        this.kind = kind;
        this.job = job;
        this.params = params;
    }

    @Override
    public void run() {
        try {
            NotificationAlerts.instance.fetchEvents(job, false, () -> job.jobGeneration == generation);
        } catch (Exception e) {
            Log.w("SoltavexAlertJob", "Poll failed: " + e);
        }
        if (job.jobGeneration == generation) {
            job.jobFinished(params, false);
        }
    }
}
