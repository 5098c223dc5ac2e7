package com.aldedor.android.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.R;
import com.aldedor.android.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import unnamed.AppPreferences;
import unnamed.BackupAlarms;

/** Choosing what to back up after the first login. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeBackupActivityTest {
  @Test
  public void switchesStoreSettingsWatchContentAndContinueSchedulesTheBackup() {
    AppPreferences prefs = AppTestSupport.reset();
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
    JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    ActivityController<WelcomeBackupActivity> controller = Robolectric.buildActivity(WelcomeBackupActivity.class).setup();
    WelcomeBackupActivity activity = controller.get();
    assertTrue(prefs.isWifiOnly());

    ((CompoundButton) activity.findViewById(R.id.swPhotos)).setChecked(true);
    ((CompoundButton) activity.findViewById(R.id.swContacts)).setChecked(true);
    ((CompoundButton) activity.findViewById(R.id.swContacts)).setChecked(false);
    ((CompoundButton) activity.findViewById(R.id.cbWifiOnly)).setChecked(false);
    ((CompoundButton) activity.findViewById(R.id.cbChargeOnly)).setChecked(true);
    assertTrue(prefs.isBackupPhotos());
    assertFalse(prefs.isBackupContacts());
    assertFalse(prefs.isWifiOnly());
    assertTrue(prefs.isChargeOnly());
    assertEquals(1, shadowOf(app.getContentResolver())
        .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
    assertEquals(0, shadowOf(app.getContentResolver())
        .getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
    assertNull(jobs.getPendingJob(BackupAlarms.JOB_BACKUP));

    activity.findViewById(R.id.btnContinue).performClick();
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
    controller.destroy();
    JobInfo backup = jobs.getPendingJob(BackupAlarms.JOB_BACKUP);
    assertNotNull(backup);
    assertTrue(backup.isRequireCharging());
    assertEquals(JobInfo.NETWORK_TYPE_ANY, backup.getNetworkType());
  }
}
