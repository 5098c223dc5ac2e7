/*
 * Relays aggregate backup progress to the notification side. A BACKUP_TOTAL_PROGRESS broadcast is
 * re-sent locally as BACKUP_NOTIFICATION with the same totalProgress and totalCount, which
 * BackupNotificationReceiver stores. Callers register the receiver with the filter from
 * createIntentFilter; every other action in that filter arrives here and is ignored.
 */
package com.aldedor.android.objectstore.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BackupProgressReceiver extends BroadcastReceiver {
  /**
   * The filter includes BACKUP_NOTIFICATION itself, but onReceive acts only on total progress, so
   * the re-sent broadcast does not loop back through this receiver.
   */
  public static IntentFilter createIntentFilter() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_IMAGES");
    intentFilter.addAction("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_VIDEOS");
    intentFilter.addAction("com.aldedor.androidbackup.receiver.BACKUP_PROGRESS_CONTACTS");
    intentFilter.addAction("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_MESSAGES");
    intentFilter.addAction("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_CALENDARS");
    intentFilter.addAction("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_STATUS");
    intentFilter.addAction("com.aldedor.android.backup.receiver.BACKUP_TOTAL_PROGRESS");
    intentFilter.addAction("com.aldedor.android.backup.receiver.BACKUP_NOTIFICATION");
    return intentFilter;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();
    if (action == null) {
      return;
    }

    if (action.equals("com.aldedor.android.backup.receiver.BACKUP_TOTAL_PROGRESS")) {
      // Missing extras become 0, and the zeros are forwarded as they are.
      int totalProgress = intent.getIntExtra("totalProgress", 0);
      int totalCount = intent.getIntExtra("totalCount", 0);

      Intent notifyIntent = new Intent("com.aldedor.android.backup.receiver.BACKUP_NOTIFICATION");
      notifyIntent.putExtra("totalProgress", totalProgress);
      notifyIntent.putExtra("totalCount", totalCount);

      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
      broadcastManager.sendBroadcast(notifyIntent);
    }
  }
}
