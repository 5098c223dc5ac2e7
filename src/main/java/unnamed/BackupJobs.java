/*
 * Starts and cancels the backup and upload runs that the job service hands out by job id.
 */
package unnamed;

import android.app.job.JobParameters;

/**
 * Backup (job 101) and upload (job 100) runs of the JobService.
 */
public interface BackupJobs extends JobHandler {
    void startBackup(JobParameters params);

    void startUpload(JobParameters params);

    void cancelBackup();

    void cancelUpload();
}
