/*
 * Registers two receivers on one LocalBroadcastManager: a listener on the notification action, and
 * BackupProgressReceiver with its own filter. It then sends an images-progress broadcast and a
 * total-progress broadcast. Only the total one is relayed to the notification action, once, with
 * both counts copied. That single delivery also shows the receiver does not pick up its own
 * relayed broadcast.
 */
package com.aldedor.android.objectstore.backup;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupProgressReceiverTest {
  @Test
  public void relaysTotalProgressOnlyAndDoesNotLoop() {
    Application app = RuntimeEnvironment.getApplication();
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
    List<Intent> notified = new ArrayList<>();
    manager.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        notified.add(intent);
      }
    }, new IntentFilter("com.aldedor.android.backup.receiver.BACKUP_NOTIFICATION"));
    manager.registerReceiver(new BackupProgressReceiver(), BackupProgressReceiver.createIntentFilter());

    // sendBroadcastSync delivers to every matching receiver before it returns, so the asserts need
    // no idling. Per-kind progress such as images is not relayed.
    manager.sendBroadcastSync(new Intent("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_IMAGES"));
    manager.sendBroadcastSync(new Intent("com.aldedor.android.backup.receiver.BACKUP_TOTAL_PROGRESS")
        .putExtra("totalProgress", 3).putExtra("totalCount", 7));

    // A second intent would mean the images broadcast was relayed, or the relay came back into the
    // receiver.
    assertEquals(1, notified.size());
    assertEquals(3, notified.get(0).getIntExtra("totalProgress", -1));
    assertEquals(7, notified.get(0).getIntExtra("totalCount", -1));
  }
}
