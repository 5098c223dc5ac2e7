/*
 * Backup task bound to a BackupJobHandler through the qualified super call. It hands its Boolean
 * result to jobFinished, where false requests a reschedule and true ends the job.
 */
package com.aldedor.android.objectstore.job;

import android.app.job.JobParameters;

class BackupJobTask extends BackupJobHandler.BackupTask {
  final BackupJobHandler handler;

  BackupJobTask(BackupJobHandler handler, JobParameters jobParameters) {
    handler.super(jobParameters);
    this.handler = handler;
  }

  @Override
  protected void onPostExecute(Object aBoolean) {
    finishBackup((Boolean)aBoolean);
  }

  protected void finishBackup(Boolean complete) {
    super.onPostExecute(complete);
    handler.jobService.jobFinished(jobParameters, !complete);
  }
}
