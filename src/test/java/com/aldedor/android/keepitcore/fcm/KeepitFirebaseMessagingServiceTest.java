/*
 * Builds the messaging service and delivers a push whose data bundle has "health" set to
 * "unhealthy". It then checks two effects: a notification with id 1024 carrying the unhealthy
 * message, and a pending backup job in JobScheduler.
 */
package com.aldedor.android.keepitcore.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.R;
import com.google.firebase.messaging.RemoteMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.BackupAlarms;

@RunWith(RobolectricTestRunner.class)
public class KeepitFirebaseMessagingServiceTest {
  /** An "unhealthy" push shows the health notification and schedules the backup again. */
  @Test
  public void unhealthyPushNotifiesAndReschedules() {
    // Resets preferences and turns on contacts backup before the push, so the job check runs with
    // one backup kind enabled.
    AppTestSupport.reset().setBackupContacts(true);
    KeepitFirebaseMessagingService service = Robolectric.buildService(KeepitFirebaseMessagingService.class).create().get();
    Bundle bundle = new Bundle();
    bundle.putString("health", "unhealthy");
    // Passes a RemoteMessage built from the bundle straight to onMessageReceived, with no
    // messaging backend involved.
    service.onMessageReceived(new RemoteMessage(bundle));

    NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(service.getString(R.string.notif_message_unhealthy),
        shadowOf(shadowOf(notifications).getNotification(1024)).getContentText().toString());
    assertNotNull(((JobScheduler) service.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(BackupAlarms.JOB_BACKUP));
  }
}
