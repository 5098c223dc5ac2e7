/*
 * Drives the welcome screen where the user picks what to back up, under Robolectric with the
 * preferences reset first. Each switch and checkbox writes its preference at once, and a content
 * type that is switched on gets a content observer on its provider URI. No backup job exists until
 * Continue is pressed; Continue then opens MainActivity, finishes the screen and schedules the job
 * with the chosen charging and network limits. A type whose permission isn't granted requests it
 * first, and the result handler decides whether the preference and switch end up on.
 */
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
import android.content.pm.PackageManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import org.robolectric.shadows.ShadowActivity;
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
    // Storage and contacts are granted up front, so switching photos and contacts on takes effect
    // without a permission request.
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
    JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    ActivityController<WelcomeBackupActivity> controller = Robolectric.buildActivity(WelcomeBackupActivity.class).setup();
    WelcomeBackupActivity activity = controller.get();
    // Wi-Fi only starts as true after the reset, so the unchecking below is a real change.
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
    // Photos switched on registers one observer on external images, while contacts switched on and
    // then off leaves none, so switching a type off unregisters its observer.
    assertEquals(1, shadowOf(app.getContentResolver())
        .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
    assertEquals(0, shadowOf(app.getContentResolver())
        .getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
    // The switches only store settings; nothing is scheduled before Continue.
    assertNull(jobs.getPendingJob(BackupAlarms.JOB_BACKUP));

    activity.findViewById(R.id.btnContinue).performClick();
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
    // The job is read after destroy, so the check holds whether it is scheduled on the click or
    // during teardown.
    controller.destroy();
    JobInfo backup = jobs.getPendingJob(BackupAlarms.JOB_BACKUP);
    assertNotNull(backup);
    // Charge-only true becomes a charging requirement, and Wi-Fi only false becomes
    // NETWORK_TYPE_ANY rather than an unmetered network.
    assertTrue(backup.isRequireCharging());
    assertEquals(JobInfo.NETWORK_TYPE_ANY, backup.getNetworkType());
  }

  @Test
  public void aTypeWaitsForItsPermissionAndADenialLeavesItOff() {
    AppPreferences prefs = AppTestSupport.reset();
    WelcomeBackupActivity activity = Robolectric.buildActivity(WelcomeBackupActivity.class).setup().get();
    ((CompoundButton) activity.findViewById(R.id.swMessages)).setChecked(true);
    // READ_SMS isn't granted here, so switching messages on only requests it, with code 198, and
    // leaves the preference off.
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(198, asked.requestCode);
    assertEquals(Manifest.permission.READ_SMS, asked.requestedPermissions[0]);
    assertFalse(prefs.isBackupMessages());

    // A denial feeds back through the same code and array: the preference stays off, the switch is
    // unchecked again and the status shows the off text.
    activity.onRequestPermissionsResult(198, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertFalse(prefs.isBackupMessages());
    assertFalse(((CompoundButton) activity.findViewById(R.id.swMessages)).isChecked());
    assertEquals(activity.getString(R.string.content_item_messages_status_off),
        ((TextView) activity.findViewById(R.id.tvMessagesStatus)).getText().toString());
    ((CompoundButton) activity.findViewById(R.id.swMessages)).setChecked(true);
    // The switch is checked again before the grant is fed in with the first request's code and
    // array; a grant turns the preference on and the status text to on.
    activity.onRequestPermissionsResult(198, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(prefs.isBackupMessages());
    assertEquals(activity.getString(R.string.content_item_messages_status_on),
        ((TextView) activity.findViewById(R.id.tvMessagesStatus)).getText().toString());
  }
}
