/*
 * Runs three kinds of scheduled job (backup, upload and import) on AsyncTasks and lets the job
 * service cancel them. Start methods check preferences and battery state, then either launch a
 * task or call jobFinished at once without a reschedule. Each task field holds the most recent
 * task of its kind, so the matching cancel method can abort it. Backup and upload first refresh
 * the backup configuration from the enabled categories, then run a BackupWorker with the session's
 * auth header. The concrete task subclasses report the result back to the service.
 */
package com.aldedor.android.objectstore.job;

import android.app.job.JobParameters;
import android.os.AsyncTask;

import com.aldedor.android.KeepitApplication;
import com.aldedor.android.receiver.BatteryLevelReceiver;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.BackupJobs;
import unnamed.BackupScheduler;
import unnamed.BackupConfig;
import unnamed.BackupTreeLoader;
import unnamed.BackupWorker;
import unnamed.ImportJobs;
import unnamed.ObjectImporter;

public class BackupJobHandler implements BackupJobs, ImportJobs {
  /**
   * Package-visible so the task subclasses can call jobFinished on it.
   */
  android.app.job.JobService jobService;
  private BackupTask backupTask;
  private UploadTask uploadTask;
  private ImportTask importTask;

  BackupJobHandler(android.app.job.JobService jobService) {
    this.jobService = jobService;
  }

  @Override
  public void startBackup(JobParameters params) {
    AppPreferences settings = AppPreferences.getInstance(jobService.getApplicationContext());
    if (settings.hasAnyBackupEnabled() && !BatteryLevelReceiver.Companion.isBatteryLow()) {
      backupTask = new BackupJobTask(this, params);
      backupTask.execute(new String[0]);
    } else {
      jobService.jobFinished(params, false);
    }
  }

  @Override
  public void startUpload(JobParameters params) {
    AppPreferences settings = AppPreferences.getInstance(jobService.getApplicationContext());
    // Upload also stays off while BackupScheduler is active.
    if (settings.hasAnyBackupEnabled() && !BackupScheduler.isActive() && !BatteryLevelReceiver.Companion.isBatteryLow()) {
      uploadTask = new UploadJobTask(this, params);
      uploadTask.execute(new String[0]);
    } else {
      jobService.jobFinished(params, false);
    }
  }

  @Override
  public void startImport(JobParameters params) {
    // Import has no preference or battery checks.
    importTask = new ImportJobTask(this, params);
    importTask.execute(new String[0]);
  }

  @Override
  public void cancelBackup() {
    if (backupTask != null) {
      backupTask.abort();
    }
  }

  @Override
  public void cancelUpload() {
    if (uploadTask != null) {
      uploadTask.abort();
    }
  }

  @Override
  public void cancelImport() {
    if (importTask != null) {
      importTask.abort();
    }
  }

  /**
   * Builds the category list in a fixed order from the per-type switches; the list is empty when
   * all of them are off.
   */
  private List getAvailableCategories() {
    AppPreferences settings = AppPreferences.getInstance(jobService.getApplicationContext());
    List categories = new ArrayList();
    if (settings.isBackupPhotos()) categories.add(BackupConfig.Category.IMAGES);
    if (settings.isBackupVideos()) categories.add(BackupConfig.Category.VIDEOS);
    if (settings.isBackupContacts()) categories.add(BackupConfig.Category.CONTACTS);
    if (settings.isBackupMessages()) categories.add(BackupConfig.Category.MESSAGES);
    if (settings.isBackupCalendars()) categories.add(BackupConfig.Category.CALENDARS);
    return categories;
  }

  abstract class BackupTask extends AsyncTask {
    JobParameters jobParameters;
    BackupWorker backup;

    BackupTask(JobParameters jobParameters) { this.jobParameters = jobParameters; }

    /**
     * Stops the worker first, then cancels the AsyncTask with interruption; backup is still null
     * if abort comes before the worker exists.
     */
    public void abort() {
      if (backup != null) {
        backup.cancel();
      }
      cancel(true);
    }

    protected Boolean runInBackground(String... params) {
      syncCategories();
      return runBackup();
    }

    /**
     * execute receives a String array as its varargs, which arrives here as this same array, so
     * the cast holds.
     */
    @Override
    protected Object doInBackground(Object[] params) {
      return runInBackground((String[]) params);
    }

    private void syncCategories() {
      // Skips reconfiguration while another BackupConfig run is in progress.
      if (BackupConfig.isRunning()) {
        return;
      }
      List categories = getAvailableCategories();
      BackupConfig backupConfig = new BackupConfig(jobService.getApplicationContext(), categories);
      backupConfig.run();
    }

    private boolean runBackup() {
      // Cancellation counts as success, so BackupJobTask finishes without asking for a retry.
      if (isCancelled()) {
        return true;
      }

      try {
        backup = new BackupWorker(jobService.getApplicationContext(), KeepitApplication.getInstance().getSessionStore().buildBasicAuthHeader());
        if (isCancelled()) {
          return true;
        }
        backup.runBackup();
        return true;
      } catch (Exception e) {
        // Any exception lands here and yields false; BackupJobTask then passes true to
        // jobFinished, so the scheduler retries.
        AppLog.INSTANCE.warnWithError("Backup has been aborted", e);
      }

      return false;
    }
  }

  abstract class UploadTask extends AsyncTask {
    JobParameters jobParameters;
    BackupWorker backup;

    UploadTask(JobParameters jobParameters) { this.jobParameters = jobParameters; }

    public void abort() {
      if (backup != null) {
        backup.cancel();
      }
      cancel(true);
    }

    /**
     * Always returns true, so failures inside runBackup never change the result.
     */
    protected Boolean runInBackground(String... params) {
      syncCategories();
      runBackup();
      return true;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return runInBackground((String[]) params);
    }

    private void syncCategories() {
      if (BackupConfig.isRunning()) {
        return;
      }

      // Unlike backup, upload also skips reconfiguration while BackupScheduler is active.
      if (!BackupScheduler.isActive()) {
        List categories = getAvailableCategories();
        BackupConfig backupConfig = new BackupConfig(jobService.getApplicationContext(), categories);
        backupConfig.run();
      }
    }

    private void runBackup() {
      try {
        backup = new BackupWorker(jobService.getApplicationContext(), KeepitApplication.getInstance().getSessionStore().buildBasicAuthHeader());
        // A cancel that arrives after the worker is built stops the task before the worker runs.
        if (isCancelled()) {
          return;
        }
        backup.runBackup();
      } catch (Exception e) {
        AppLog.INSTANCE.warnWithError("Backup has been aborted", e);
      }
    }
  }

  abstract class ImportTask extends AsyncTask {
    private ObjectImporter importer;

    public void abort() {
      // The job may be stopped before the importer has been created
      if (importer != null) {
        importer.cancelImport();
      }
      cancel(true);
    }

    /**
     * Returns false only when creating or running the importer throws; ImportJobTask then asks for
     * a retry.
     */
    protected Boolean runInBackground(String... params) {
      try {
        importer = new ObjectImporter(BackupTreeLoader.getInstance(KeepitApplication.getAppContext()));
        importer.run();
      } catch (Exception e) {
        e.printStackTrace();
        AppLog.INSTANCE.warn("Import has been aborted. ");
        return false;
      }
      return true;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return runInBackground((String[]) params);
    }
  }
}
