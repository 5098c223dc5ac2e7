/*
 * Builds and manages the backup's scheduled jobs under fixed ids, so a later schedule or cancel
 * always finds the same job. newJob reads the settings each time it builds a job. Because schedule
 * keeps any pending upload job, a settings change reaches the periodic upload only after reset
 * cancels it and builds it again.
 */
package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.aldedor.android.objectstore.job.JobService;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The JobScheduler jobs of the backup: 100 is the periodic upload, 101 a backup run and 102 an
 * import, all served by JobService. The Wi-Fi-only and charge-only settings become the jobs'
 * constraints.
 */
public class BackupAlarms {
    public static final int JOB_UPLOAD = 100;
    public static final int JOB_BACKUP = 101;
    public static final int JOB_IMPORT = 102;
    static final long UPLOAD_PERIOD = TimeUnit.HOURS.toMillis(12);

    static JobScheduler getJobScheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * A job of the given id for JobService, with the network and charging constraints of the
     * settings.
     */
    static JobInfo.Builder newJob(Context context, int jobId) {
        AppPreferences settings = AppPreferences.getInstance(context);
        // Wi-Fi only becomes the unmetered network type, which is how JobScheduler expresses it;
        // setPersisted keeps the job across a reboot.
        return new JobInfo.Builder(jobId, new ComponentName(context, JobService.class))
                .setRequiredNetworkType(settings.isWifiOnly() ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                .setRequiresCharging(settings.isChargeOnly())
                .setPersisted(true);
    }

    /**
     * Schedules the periodic upload. One already pending is kept, so that an app start does not
     * push its next run back.
     */
    public static void schedule(Context context) {
        JobScheduler scheduler = getJobScheduler(context);
        if (scheduler.getPendingJob(JOB_UPLOAD) != null) {
            return;
        }
        scheduler.schedule(newJob(context, JOB_UPLOAD).setPeriodic(UPLOAD_PERIOD).build());
    }

    /**
     * Reschedules the periodic upload with the current settings, or only cancels it when no backup
     * type is on.
     */
    public static void reset(Context context) {
        // Cancelling first is needed because schedule keeps a pending job, and that job would
        // still carry the old constraints.
        getJobScheduler(context).cancel(JOB_UPLOAD);
        if (AppPreferences.getInstance(context).hasAnyBackupEnabled()) {
            schedule(context);
        }
    }

    /**
     * Drops all three ids; cancel ignores an id that was never scheduled.
     */
    public static void cancelAll(Context context) {
        JobScheduler scheduler = getJobScheduler(context);
        scheduler.cancel(JOB_UPLOAD);
        scheduler.cancel(JOB_BACKUP);
        scheduler.cancel(JOB_IMPORT);
    }

    /**
     * The ids of the pending jobs, for the log.
     */
    public static int[] getScheduledJobs(Context context) {
        // getAllPendingJobs lists every pending job of this app, so ids other than 100 to 102 may
        // appear.
        List<JobInfo> jobs = getJobScheduler(context).getAllPendingJobs();
        int[] ids = new int[jobs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = jobs.get(i).getId();
        }
        return ids;
    }
}
