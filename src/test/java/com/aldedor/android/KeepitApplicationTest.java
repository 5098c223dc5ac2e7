/*
 * Tests how the application's onCreate schedules jobs, calling onCreate directly on the running
 * application after reset and clearStaleSingletons. startWithPhotos turns photo backup on, grants
 * its read permission and sets Wi-Fi only. The second test follows one application through a media
 * insert, a boot broadcast and a forced logout, checking the JobScheduler after each.
 */
package com.aldedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;
import com.aldedor.android.keepitcore.receiver.KeepitCoreReceiver;
import com.aldedor.android.receiver.StartUpReceiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.MediaProvider;
import unnamed.AppPreferences;
import unnamed.BackupAlarms;

/** The app's start, as the host runs KeepitApplication.onCreate, and what its scheduling answers to. */
@RunWith(RobolectricTestRunner.class)
public class KeepitApplicationTest {
  static JobScheduler jobs() {
    return (JobScheduler) KeepitApplication.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
  }

  /** Photo backup on and permitted; the process starts. */
  static KeepitApplication startWithPhotos() {
    AppPreferences prefs = AppTestSupport.reset();
    KeepitApplication app = KeepitApplication.getInstance();
    // The permission and settings are in place before onCreate runs.
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    prefs.setBackupPhotos(true);
    prefs.setWifiOnly(true);
    // Done right before onCreate, so singletons bound to an earlier test's context are rebuilt for
    // this one.
    AppTestSupport.clearStaleSingletons();
    app.onCreate();
    return app;
  }

  @Test
  public void startSchedulesUploadAndBackupOnlyWhenATypeIsOn() {
    AppTestSupport.reset();
    KeepitApplication.getInstance().onCreate();
    // With no backup type turned on, start schedules nothing.
    assertEquals(0, jobs().getAllPendingJobs().size());

    startWithPhotos();
    JobInfo upload = jobs().getPendingJob(BackupAlarms.JOB_UPLOAD);
    assertNotNull(upload);
    // Wi-Fi only asks for an unmetered network.
    assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, upload.getNetworkType());
    assertNotNull(jobs().getPendingJob(BackupAlarms.JOB_BACKUP));
  }

  @Test
  public void contentChangeAndBootScheduleTheBackupAndForcedLogoutCancelsAll() throws Exception {
    KeepitApplication app = startWithPhotos();
    // Registers MediaProvider under the authority "media", so inserts into MediaStore URIs reach
    // it and notify content watchers.
    Robolectric.setupContentProvider(MediaProvider.class, "media");
    ContentValues photo = new ContentValues();
    photo.put(MediaStore.MediaColumns.DISPLAY_NAME, "a.jpg");
    // The backup job is cancelled first, so the wait below can only end once the insert has
    // scheduled it again.
    jobs().cancel(BackupAlarms.JOB_BACKUP);
    app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
    AppTestSupport.idleUntil(() -> jobs().getPendingJob(BackupAlarms.JOB_BACKUP) != null);

    jobs().cancel(BackupAlarms.JOB_BACKUP);
    new StartUpReceiver().onReceive(app, new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
    assertNotNull(jobs().getPendingJob(BackupAlarms.JOB_BACKUP));

    AppPreferences prefs = AppPreferences.getInstance(app);
    // A user id is set so the wait below can see the logout wipe it.
    prefs.setUserId("u1");
    KeepitCoreReceiver.sendForceLogoutBroadcast(app);
    AppTestSupport.idleUntil(() -> jobs().getAllPendingJobs().isEmpty());
    // The logout wipes the session a little later, on its own thread; waited for so it can't land in another test.
    AppTestSupport.idleUntil(() -> prefs.getUserId() == null);
    // Content watching stopped with the logout.
    app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
    // Runs what the insert queued; with watching stopped, no backup job comes back.
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    assertNull(jobs().getPendingJob(BackupAlarms.JOB_BACKUP));
  }
}
