/*
 * Schedules or cancels the backup job with the id BackupAlarms.JOB_BACKUP through the platform
 * JobScheduler. schedule leaves a pending job alone, while enqueue overwrites it, because
 * JobScheduler.schedule replaces a job with the same id. cancelJobs drops the job.
 */
package unnamed;

import android.app.job.JobScheduler;
import android.content.Context;

/**
 * Runs BackupWorker as JobScheduler job 101 (BackupJobHandler.startBackup), which is retried with
 * backoff when the backup fails.
 */
public class BackupWorkerJob {
    /**
     * Schedules a backup for when the settings' constraints allow it. One already pending is kept.
     */
    public static void schedule(Context context) {
        JobScheduler scheduler = BackupAlarms.getJobScheduler(context);
        // getPendingJob looks up only this job id, so other jobs of the app never block this one.
        if (scheduler.getPendingJob(BackupAlarms.JOB_BACKUP) != null) {
            return;
        }
        scheduler.schedule(BackupAlarms.newJob(context, BackupAlarms.JOB_BACKUP).build());
    }

    /**
     * Replaces a pending backup with one that starts as soon as the constraints allow.
     */
    public static void enqueue(Context context) {
        BackupAlarms.getJobScheduler(context).schedule(BackupAlarms.newJob(context, BackupAlarms.JOB_BACKUP).build());
    }

    public static void cancelJobs(Context context) {
        BackupAlarms.getJobScheduler(context).cancel(BackupAlarms.JOB_BACKUP);
    }
}
