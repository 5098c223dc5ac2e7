/*
 * Turns backup lifecycle broadcasts into feedback for the user. register subscribes one instance
 * through LocalBroadcastManager to eight actions. onReceive posts a completion notification, shows
 * a toast plus a notification for the two quota errors, runs logout handling on forced logout, and
 * stores the latest progress counts from BACKUP_NOTIFICATION. Actions in the filter with no
 * matching case, such as pause, resume and cancel, reach onReceive and are ignored.
 */
package com.aldedor.android.objectstore.backup;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldedor.android.R;

import unnamed.AppPreferences;
import unnamed.BackupConfig;
import unnamed.LogoutHandler;
import unnamed.NotificationHelper;

public class BackupNotificationReceiver extends BroadcastReceiver {
  /**
   * Latest progress values copied from BACKUP_NOTIFICATION extras; both are zeroed when a backup
   * completes.
   */
  private int totalProgress = 0;
  private int totalCount = 0;

  private AppPreferences settings;
  private Class activityClass;
  /**
   * Context used to fetch the NotificationManager; after the no-arg constructor it stays null
   * until the first onReceive.
   */
  private Context context;

  public BackupNotificationReceiver() {
  }

  public BackupNotificationReceiver(Class activityClass, Context context) {
    this.activityClass = activityClass;
    this.context = context;
    settings = AppPreferences.getInstance(context);
  }

  /**
   * Static so other notification builders, such as the health alert, can share the same small
   * icon.
   */
  public static int getNotificationIcon() {
    return R.drawable.ic_app_notifications;
  }

  public static BackupNotificationReceiver register(Context context, Class activityClass) {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.aldedor.android.backup.notification.BACKUP_PAUSE");
    intentFilter.addAction("com.aldedor.android.backup.notification.BACKUP_RESUME");
    intentFilter.addAction("com.aldedor.android.backup.notification.BACKUP_CANCEL");
    intentFilter.addAction("com.aldedor.android.backup.notification.BACKUP_COMPLETE");
    intentFilter.addAction("com.aldedor.android.backup.receiver.BACKUP_NOTIFICATION");
    intentFilter.addAction("com.aldedor.android.backup.ERROR_CREATE_DEVICE");
    intentFilter.addAction("com.aldedor.android.backup.ERROR_DATA_QUOTA");
    intentFilter.addAction("com.aldedor.android.FORCE_LOGOUT");

    BackupNotificationReceiver backupNotificationReceiver = new BackupNotificationReceiver(activityClass, context);
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
    broadcastManager.registerReceiver(backupNotificationReceiver, intentFilter);

    return backupNotificationReceiver;
  }

  private void showNotification(String message) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      // Uses the fixed NOTIFICATION_ID, so each backup notification replaces the previous one
      // instead of stacking.
      notificationManager.notify(NOTIFICATION_ID, NotificationHelper.INSTANCE.createBackupNotification(context, message));
    }
  }

  private void showToastAndNotification(String message) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      notificationManager.notify(NOTIFICATION_ID, NotificationHelper.INSTANCE.createBackupNotification(context, message));
    }

    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Fills context and settings lazily, so an instance built with the no-arg constructor still
    // works; the first received context is kept afterwards.
    if (this.context == null) {
      this.context = context;
    }
    if (settings == null) {
      this.settings = AppPreferences.getInstance(this.context);
    }

    final String action = intent.getAction();
    if (action == null) {
      return;
    }

    switch (action) {
      case "com.aldedor.android.backup.notification.BACKUP_COMPLETE":
        // The counters are reset so a later backup starts from zero rather than from the finished
        // run's totals.
        totalProgress = totalCount = 0;
        showNotification(context.getString(R.string.notif_complete));
        break;
      case "com.aldedor.android.backup.ERROR_DATA_QUOTA":
        showToastAndNotification(context.getString(R.string.toast_data_quota_evaluated));
        break;
      case "com.aldedor.android.backup.ERROR_CREATE_DEVICE":
        showToastAndNotification(context.getString(R.string.toast_devices_quota_evaluated));
        break;
      // KeepitCoreReceiver also handles this action while registered, so both receivers react to
      // one forced logout.
      case "com.aldedor.android.FORCE_LOGOUT":
        BackupConfig.reset();
        new LogoutHandler(context).handle();
        break;
      case "com.aldedor.android.backup.receiver.BACKUP_NOTIFICATION":
        // Missing extras default to 0.
        totalProgress = intent.getIntExtra("totalProgress", 0);
        totalCount = intent.getIntExtra("totalCount", 0);
        break;
    }
  }

  private static final int NOTIFICATION_ID = 1024;
}
