/*
 * Receives Firebase Cloud Messaging pushes and acts on the health entry in their data payload. An
 * UNHEALTHY or CRITICAL status posts a notification that opens the main activity. For any parsed
 * status, if backups are enabled, the backup job is cancelled and scheduled again. Notifications
 * go through one channel and one fixed ID.
 */
package com.aldedor.android.keepitcore.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.aldedor.android.R;
import com.aldedor.android.activity.MainActivity;
import com.aldedor.android.objectstore.backup.BackupNotificationReceiver;

import java.util.Map;

import unnamed.AppPreferences;
import unnamed.BackupWorkerJob;
import unnamed.FormatUtils;
import unnamed.HealthStatus;
import unnamed.NotificationChannelFactory;
import unnamed.NotificationChannelSetup;

public class KeepitFirebaseMessagingService extends FirebaseMessagingService {

  private static final String KEY_HEALTH = "health";
  /**
   * The same ID is used for the Oreo channel and the compat builder, so notifications land in the
   * channel created below.
   */
  private static final String CHANNEL_ID = "com.aldedor.android.NOTIFICATION_CHANEL_ID_1024";

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Handle data payload of FCM messages
    if (remoteMessage.getData().size() > 0) {
      processData(remoteMessage.getData());
    }

    remoteMessage.getNotification();
  }

  private void processData(Map data) {
    String health = (String)data.get(KEY_HEALTH);
    // An absent or null health value skips status handling entirely, including the backup
    // reschedule.
    if (health != null) {
      handleHealthStatus(HealthStatus.Companion.fromText(health));
    }
  }

  private void handleHealthStatus(HealthStatus status) {
    switch (status) {
      case UNHEALTHY:
        showHealthNotification(getString(R.string.notif_message_unhealthy));
        break;
      case CRITICAL:
        showHealthNotification(getString(R.string.notif_message_health_critical));
        break;
    }
    AppPreferences settings = AppPreferences.getInstance(this);
    if (settings.hasAnyBackupEnabled()){
      BackupWorkerJob.cancelJobs(this);
      BackupWorkerJob.schedule(this);
    }
  }

  private void showHealthNotification(String message) {
    Intent intent = new Intent(this, MainActivity.class);
    // CLEAR_TASK with NEW_TASK makes a tap open MainActivity as the root of a fresh task, and the
    // custom action marks the launch as coming from this notification.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.setAction("com.aldedor.android.backup.BACKUP_NOTIFICATION_CLICK");
    // With request code 0 and FLAG_UPDATE_CURRENT, every health notification reuses one
    // PendingIntent, updated in place.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels are required from Android O on; creating a channel whose ID already exists on later
    // alerts keeps the existing one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannelSetup.setup();
      NotificationChannel mChannel = NotificationChannelFactory.create(CHANNEL_ID, "Keepit channel",
          NotificationManager.IMPORTANCE_DEFAULT);

      if (notificationManager != null) {
        notificationManager.createNotificationChannel(mChannel);
      }
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
          .setColorized(true)
          .setContentTitle(getString(R.string.notif_message_health_title));
    }
    builder.setColor(FormatUtils.getColor(R.color.green))
        .setSmallIcon(BackupNotificationReceiver.getNotificationIcon())
        .setContentText(message)
        .setContentIntent(pendingIntent)
        .setContentTitle(getString(R.string.notif_message_health_title))
        .setLights(FormatUtils.getColor(R.color.green), 3000, 3000)
        .setAutoCancel(true);

    Notification notification = builder.build();
    // Adds default vibration and sound to whatever defaults the builder already set.
    notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;

    if (notificationManager != null) {
      notificationManager.notify(NOTIFICATION_ID, notification);
    }
  }

  /**
   * BackupNotificationReceiver uses the same ID, so health alerts and backup notifications
   * overwrite each other in the tray.
   */
  private static final int NOTIFICATION_ID = 1024;
}
