/*
 * Android JobService that dispatches jobs by ID to a BackupJobHandler created in onCreate.
 * onStartJob logs the job and the currently scheduled jobs, then starts the import, backup or
 * upload task matching the ID. onStopJob cancels the matching task. The handler implements both
 * BackupJobs and ImportJobs, so the instanceof checks here pass for it.
 */
package com.aldedor.android.objectstore.job;

import android.app.job.JobParameters;
import android.os.Build;

import androidx.annotation.RequiresApi;

import org.apache.commons.lang.ArrayUtils;

import unnamed.AppLog;
import unnamed.BackupAlarms;
import unnamed.BackupJobs;
import unnamed.ImportJobs;
import unnamed.JobHandler;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class JobService extends android.app.job.JobService {

  private JobHandler jobHandler;

  @Override
  public void onCreate() {
    super.onCreate();
    // One handler per service instance, so cancel calls reach the tasks this service started.
    jobHandler = new BackupJobHandler(this);
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    AppLog.INSTANCE.logInfo("Job started. " + params.getJobId() + " jobs: " + ArrayUtils.toString(BackupAlarms.getScheduledJobs(getApplicationContext())), null, getApplicationContext());
    runJob(params, params.getJobId());
    // Returning true keeps the job open while its task runs; the task's onPostExecute or the start
    // method calls jobFinished later.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    switch (params.getJobId()) {
      case BackupAlarms.JOB_IMPORT:
        if (jobHandler instanceof ImportJobs) {
          ((ImportJobs)jobHandler).cancelImport();
        }
        break;
      case BackupAlarms.JOB_BACKUP:
        if (jobHandler instanceof BackupJobs) {
          ((BackupJobs)jobHandler).cancelBackup();
        }
        break;
      case BackupAlarms.JOB_UPLOAD:
        if (jobHandler instanceof BackupJobs) {
          ((BackupJobs)jobHandler).cancelUpload();
        }
        break;
    }
    AppLog.INSTANCE.logInfo("Job rescheduled. jobId: " + params.getJobId() + " jobs: " + ArrayUtils.toString(BackupAlarms.getScheduledJobs(getApplicationContext())), null, getApplicationContext());
    // Returning true asks the system to reschedule the stopped job.
    return true;
  }

  private void runJob(JobParameters params, int jobId) {
    switch (jobId) {
      case BackupAlarms.JOB_IMPORT:
        if (jobHandler instanceof ImportJobs) {
          ((ImportJobs)jobHandler).startImport(params);
        }
        break;
      case BackupAlarms.JOB_BACKUP:
        if (jobHandler instanceof BackupJobs) {
          ((BackupJobs)jobHandler).startBackup(params);
        }
        break;
      case BackupAlarms.JOB_UPLOAD:
        if (jobHandler instanceof BackupJobs) {
          ((BackupJobs)jobHandler).startUpload(params);
        }
        break;
    }
  }
}
