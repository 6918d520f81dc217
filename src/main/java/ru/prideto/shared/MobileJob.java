/*
 * Runs a forced hub sync as a scheduled job and keeps the job open until the sync callback calls
 * jobFinished.
 */
package ru.prideto.shared;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class MobileJob extends JobService {
    public boolean onStartJob(JobParameters parameters) {
        MobileHub.get(this).sync(true, () -> jobFinished(parameters, false));
        return true;
    }
    public boolean onStopJob(JobParameters parameters) { return true; }
}
