/*
 * Exercises the passcode lock screen and the settings screen that starts it for result. Digits are
 * typed into the etPass field one at a time, and the lock acts as soon as four are in. The
 * settings screen starts the lock with request code 10 and a "mode" extra. Each test builds the
 * lock from that captured intent, then hands its result back with receiveResult.
 * KeepitApplication.initialized is set by hand before building a screen, and the system clock is
 * advanced across a trip to the background to test the timeout. AppPreferences holds the passcode,
 * the erase flag and the tries counter that the asserts read.
 */
package com.aldedor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemClock;
import java.time.Duration;
import standin.BackupServer;
import unnamed.AppPreferences;

/** The passcode lock: set, change, disable, the check on return, and the erase after wrong tries. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeLockActivityTest {

  private static PasscodeLockActivity lock(Intent intent) {
    // setup() runs the lock through resume, so its input and texts are ready to be typed into and
    // read.
    return Robolectric.buildActivity(PasscodeLockActivity.class, intent).setup().get();
  }

  /** Types the digits one at a time into the hidden input, as the keyboard does. */
  private static void type(Activity lock, String digits) {
    EditText input = lock.findViewById(R.id.etPass);
    // Appending one char at a time gives a text-change event per digit, as keyboard entry does. A
    // single setText would arrive as one change.
    for (char c : digits.toCharArray()) input.getText().append(c);
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void enablingInSettingsSetsThePasscodeAfterAMatchingReentry() {
    AppPreferences prefs = AppTestSupport.reset();
    // Set before building the settings screen, so a value left by another test does not change
    // what that screen starts on setup.
    KeepitApplication.initialized = false;
    Intent enable = new Intent(RuntimeEnvironment.getApplication(), PassCodeLockSettingsActivity.class)
        .setAction("ACTION_ENABLE_PASSCODE");
    ActivityController<PassCodeLockSettingsActivity> controller =
        Robolectric.buildActivity(PassCodeLockSettingsActivity.class, enable).setup();
    PassCodeLockSettingsActivity settings = controller.get();
    IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
    // 10 is the request code every lock launch in these tests carries.
    assertEquals(10, started.requestCode);

    PasscodeLockActivity lock = lock(started.intent);
    type(lock, "1234");
    assertEquals(lock.getString(R.string.passcodelock_passcode_description_reenter), text(lock, R.id.tvPasscodeLockDescription));
    type(lock, "5678");
    assertEquals(View.VISIBLE, lock.findViewById(R.id.tvPasscodeMatcher).getVisibility());
    assertEquals(lock.getString(R.string.passcodelock_passcode_description_enter), text(lock, R.id.tvPasscodeLockDescription));
    // A mismatched re-entry stores nothing and starts over at the first entry.
    assertEquals("", prefs.getPasscodeLock());
    type(lock, "2468");
    type(lock, "2468");
    // Only a matching pair is saved.
    assertEquals("2468", prefs.getPasscodeLock());
    assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    assertTrue(lock.isFinishing());

    // The caller is paused while the result comes in and resumed after, as happens when the lock
    // sat on top of it.
    controller.pause();
    shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
    controller.resume();
    assertFalse(settings.isFinishing());
    // Once a passcode is set, the erase-data switch is enabled.
    assertTrue(((SwitchCompat) settings.findViewById(R.id.eraseDataSwitch)).isEnabled());
  }

  @Test
  public void changeStoresTheNewPasscodeAndDisableClearsItAfterTheCheck() {
    AppPreferences prefs = AppTestSupport.reset();
    prefs.setPasscodeLock("1111");
    KeepitApplication.initialized = false;
    PasscodeLockActivity change = lock(new Intent().putExtra("mode", PasscodeLockActivity.PasscodeMode.CHANGE));
    // CHANGE mode asks straight for the new code and its re-entry. "2223" does not match "2222",
    // so the old "1111" stays.
    type(change, "2222");
    type(change, "2223");
    assertEquals("1111", prefs.getPasscodeLock());
    type(change, "2222");
    type(change, "2222");
    assertEquals("2222", prefs.getPasscodeLock());

    // Opened with no action while a passcode is set, the settings screen first starts a check for
    // result.
    PassCodeLockSettingsActivity opened = Robolectric.buildActivity(PassCodeLockSettingsActivity.class).setup().get();
    IntentForResult first = shadowOf(opened).getNextStartedActivityForResult();
    PasscodeLockActivity cancelled = lock(first.intent);
    cancelled.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    shadowOf(opened).receiveResult(first.intent, Activity.RESULT_CANCELED, null);
    // A cancelled check closes the settings screen and leaves the passcode unchanged.
    assertTrue(opened.isFinishing());
    assertEquals("2222", prefs.getPasscodeLock());

    Intent disable = new Intent(RuntimeEnvironment.getApplication(), PassCodeLockSettingsActivity.class)
        .setAction("ACTION_DISABLE_PASSCODE");
    ActivityController<PassCodeLockSettingsActivity> disabling =
        Robolectric.buildActivity(PassCodeLockSettingsActivity.class, disable).setup();
    IntentForResult check = shadowOf(disabling.get()).getNextStartedActivityForResult();
    // Disabling first asks for the current passcode in CHECK mode.
    assertEquals(PasscodeLockActivity.PasscodeMode.CHECK, check.intent.getSerializableExtra("mode"));
    // A rotation recreates the screen while the check is open; it asks only once.
    PassCodeLockSettingsActivity settings = disabling.recreate().get();
    // getNextStartedActivityForResult removes what it returns, so null here means no second launch
    // after the recreate.
    assertNull(shadowOf(settings).getNextStartedActivityForResult());
    PasscodeLockActivity lock = lock(check.intent);
    type(lock, "2222");
    // CHECK mode takes a single correct entry, with no re-entry step.
    assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

    shadowOf(settings).receiveResult(check.intent, Activity.RESULT_OK, null);
    // The passcode is cleared only when the settings screen gets the OK result, not when the lock
    // finishes.
    assertEquals("", prefs.getPasscodeLock());
    assertTrue(settings.isFinishing());
  }

  private static void toBackgroundAndBack(ActivityController<?> controller, Duration away) {
    // Stopping, then the app-wide UI_HIDDEN trim, is what going to the background looks like to
    // the app. The clock moves only after that, so the time away counts from the hiding.
    controller.pause().stop();
    RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    ShadowSystemClock.advanceBy(away);
    controller.restart().start().resume();
  }

  @Test
  public void aSecureScreenAsksForThePasscodeOnAColdStartAndOnReturnFromTheBackground() {
    AppPreferences prefs = AppTestSupport.reset();
    prefs.setPasscodeLock("1234");
    // With the flag true, setting up a secure screen starts a CHECK right away, even for an action
    // it does not handle.
    KeepitApplication.initialized = true;
    ActivityController<PassCodeLockSettingsActivity> controller =
        Robolectric.buildActivity(PassCodeLockSettingsActivity.class, new Intent().setAction("none")).setup();
    PassCodeLockSettingsActivity settings = controller.get();
    IntentForResult check = shadowOf(settings).getNextStartedActivityForResult();
    assertEquals(10, check.requestCode);
    assertEquals(PasscodeLockActivity.PasscodeMode.CHECK, check.intent.getSerializableExtra("mode"));
    // Cleared after the cold start, so the later checks come only from the returns from the
    // background.
    KeepitApplication.initialized = false;

    // Thirty seconds away asks for nothing; two minutes away asks again.
    toBackgroundAndBack(controller, Duration.ofSeconds(30));
    assertNull(shadowOf(settings).getNextStartedActivityForResult());
    toBackgroundAndBack(controller, Duration.ofMinutes(2));
    assertEquals(10, shadowOf(settings).getNextStartedActivityForResult().requestCode);
    prefs.setRequirePasscodeImmediately(true);
    // With "require immediately" on, one second away is enough to ask.
    toBackgroundAndBack(controller, Duration.ofSeconds(1));
    check = shadowOf(settings).getNextStartedActivityForResult();
    assertEquals(10, check.requestCode);
    // A pause and resume without the background step does not ask again.
    controller.pause().resume();
    assertNull(shadowOf(settings).getNextStartedActivityForResult());

    PasscodeLockActivity lock = lock(check.intent);
    type(lock, "1234");
    shadowOf(settings).receiveResult(check.intent, Activity.RESULT_OK, null);
    // An OK check leaves the settings screen open, unlike the cancel earlier.
    assertFalse(settings.isFinishing());
  }

  @Test
  public void wrongTriesCountDownAndTheLastOneLogsOut() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    // A logged-in session is needed so the last wrong try has a session to end.
    MainActivityTest.logIn(server);
    AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    prefs.setPasscodeLock("1234");
    prefs.setPasscodeEraseDataAttempts(3);
    Intent check = new Intent().putExtra("mode", PasscodeLockActivity.PasscodeMode.CHECK);
    PasscodeLockActivity lock = lock(check);
    type(lock, "1111");
    assertEquals(3, prefs.getPasscodeEraseDataAttempts());
    // With erase off, a wrong try leaves the counter at 3 and keeps the erase message hidden.
    assertEquals(View.GONE, lock.findViewById(R.id.tvEraseMessage).getVisibility());

    prefs.setEraseDataPasscode(true);
    lock = lock(check);
    type(lock, "1111");
    // With erase on, each wrong try takes one off the counter and empties the field, and the lock
    // stays open.
    assertEquals(2, prefs.getPasscodeEraseDataAttempts());
    assertEquals("", text(lock, R.id.etPass));
    assertFalse(lock.isFinishing());
    type(lock, "1234");
    // A correct entry resets the counter to 10.
    assertEquals(10, prefs.getPasscodeEraseDataAttempts());
    assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

    prefs.setPasscodeEraseDataAttempts(2);
    lock = lock(check);
    // The erase message shows the number of tries left, here 2.
    assertEquals(lock.getString(R.string.passcodelock_erase_message, 2), text(lock, R.id.tvEraseMessage));
    type(lock, "1111");
    type(lock, "1111");
    // The logout after the last wrong try runs off the main thread, so the test polls until the
    // user id is gone.
    AppTestSupport.idleUntil(() -> prefs.getUserId() == null);
    assertEquals(10, prefs.getPasscodeEraseDataAttempts());
    assertTrue(lock.isFinishing());
    server.stop();
  }
}
