/*
 * Import task that keeps its own job parameters, since ImportTask has none. On finish it calls
 * jobFinished and asks for a reschedule only when the import returned false.
 */
package com.aldedor.android.objectstore.job;

import android.app.job.JobParameters;

class ImportJobTask extends BackupJobHandler.ImportTask {
  final BackupJobHandler handler;
  final JobParameters jobParameters;

  ImportJobTask(BackupJobHandler handler, JobParameters jobParameters) {
    handler.super();
    this.handler = handler;
    this.jobParameters = jobParameters;
  }

  @Override
  protected void onPostExecute(Object aBoolean) {
    finishImport((Boolean)aBoolean);
  }

  protected void finishImport(Boolean complete) {
    super.onPostExecute(complete);
    handler.jobService.jobFinished(jobParameters, !complete);
  }
}
