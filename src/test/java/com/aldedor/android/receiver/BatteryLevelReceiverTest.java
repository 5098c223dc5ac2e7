package com.aldedor.android.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryLevelReceiverTest {
  private static Intent battery(int level, int plugged) {
    return new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
  }

  /** The backup jobs stand aside only on a low battery that is not charging. */
  @Test
  public void batteryIsLowOnlyBelowFifteenPercentAndUnplugged() {
    Application app = RuntimeEnvironment.getApplication();
    app.sendStickyBroadcast(battery(10, 0));
    BatteryLevelReceiver.Companion.register(app);
    assertTrue(BatteryLevelReceiver.Companion.isBatteryLow());

    app.sendStickyBroadcast(battery(10, BatteryManager.BATTERY_PLUGGED_AC));
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    assertFalse(BatteryLevelReceiver.Companion.isBatteryLow());

    app.sendStickyBroadcast(battery(15, 0));
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    assertFalse(BatteryLevelReceiver.Companion.isBatteryLow());
  }
}
