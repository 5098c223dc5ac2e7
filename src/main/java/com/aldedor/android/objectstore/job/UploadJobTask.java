/*
 * Upload task bound to a BackupJobHandler. Whatever its result, it calls jobFinished with
 * reschedule false, so this task never triggers a scheduler retry.
 */
package com.aldedor.android.objectstore.job;

import android.app.job.JobParameters;

class UploadJobTask extends BackupJobHandler.UploadTask {
  final BackupJobHandler handler;

  UploadJobTask(BackupJobHandler handler, JobParameters jobParameters) {
    handler.super(jobParameters);
    this.handler = handler;
  }

  @Override
  protected void onPostExecute(Object aBoolean) {
    finishUpload((Boolean)aBoolean);
  }

  protected void finishUpload(Boolean complete) {
    super.onPostExecute(complete);
    handler.jobService.jobFinished(jobParameters, false);
  }
}
