/*
 * Start and cancel hooks that the JobService calls for job 102.
 */
package unnamed;

import android.app.job.JobParameters;

/**
 * Import runs (job 102) of the JobService.
 */
public interface ImportJobs extends JobHandler {
    void startImport(JobParameters params);

    void cancelImport();
}
