/*
 * Tests registration of this phone as a device of the account against a BackupServer. A first
 * registration creates the device under a name that isn't taken, and stores its push token, system
 * uuid and icon as server attributes. Registering again after the local device id is cleared finds
 * the same device through the system uuid rather than making a third. A token refresh from the
 * Firebase instance-id service writes the current token back over a stale one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.keepitcore.fcm.KeepitFirebaseInstanceIDService;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.BackupServer;

/** Registering this phone as a device of the account, and the push-token refresh. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncClientTest {
  @Test
  public void registrationCreatesTheDeviceUnderAFreeNameWithItsAttributesAndIsReusedAfterwards() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    String uid = server.addUser("dan@example.org", "s3cret");
    // Another phone of the same model: its name is taken, and its system uuid is not this one's.
    AppTestSupport.call(server, "POST", "/users/" + uid + "/devices", "dan@example.org", "s3cret",
        "<pc><name>" + Build.MODEL + "</name><type>android</type></pc>");
    // Only one device exists yet, so the regex takes that single guid from the list.
    String other = devices(server, uid).replaceAll(".*<guid>(.*)</guid>.*", "$1");
    // The other phone gets a system uuid that differs from this phone's ANDROID_ID, so it can't be
    // taken for this one.
    AppTestSupport.call(server, "PUT", "/users/" + uid + "/devices/" + other + "/attributes/system_uuid",
        "dan@example.org", "s3cret", "f0f0");
    AppTestSupport.logIn("dan@example.org", "s3cret");
    // ANDROID_ID is set before registration, since it is what is uploaded as system_uuid.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    AppPreferences prefs = AppPreferences.getInstance(KeepitApplication.getAppContext());
    // The first callback answer is the new device id, and it matches the id stored in the
    // preferences.
    List<Object> answers = register();
    String id = prefs.getDeviceId();
    assertEquals(id, answers.get(0));
    String base = "/users/" + uid + "/devices/" + id + "/attributes/";
    String token = FirebaseInstanceId.getInstance().getToken();
    // The token attribute is written after registration answers, so it is polled for.
    AppTestSupport.idleUntil(() -> attribute(server, base + "pn_device_token").equals(token));
    assertEquals("a1b2c3", attribute(server, base + "system_uuid"));
    // The icon attribute's name carries the device's own id.
    assertEquals("android1", attribute(server, base + "icon_" + id));

    // A new install on the same phone finds the device by its system uuid instead of making another.
    prefs.setDeviceId(null);
    // The second registration answers null yet stores the same id again, found by matching system
    // uuid.
    assertNull(register().get(0));
    assertEquals(id, prefs.getDeviceId());
    String devices = devices(server, uid);
    // split returns one more piece than there are guid tags, e.g. 3 pieces for 2 devices.
    assertEquals(devices, 2, devices.split("<guid>").length - 1);
    // Build.MODEL was taken by the other phone, so this device was named with the suffix " (1)".
    assertTrue(devices, devices.contains("<name>" + Build.MODEL + " (1)</name>"));

    // After the attribute is made stale, onTokenRefresh must upload the current token again.
    AppTestSupport.call(server, "PUT", base + "pn_device_token", "dan@example.org", "s3cret", "stale");
    Robolectric.buildService(KeepitFirebaseInstanceIDService.class).create().get().onTokenRefresh();
    AppTestSupport.idleUntil(() -> attribute(server, base + "pn_device_token").equals(token));
    server.stop();
  }

  /**
   * Collects the first callback answer, the id or a VolleyError, and polls until there is one.
   */
  private static List<Object> register() throws InterruptedException {
    List<Object> answers = new ArrayList<>();
    KeepitApplication.getInstance().getNetworkManager().registerDevice(new ResponseCallback<Object>() {
      @Override public void onResponse(Object id) { answers.add(id); }
      @Override public void onError(VolleyError error) { answers.add(error); }
    });
    AppTestSupport.idleUntil(() -> !answers.isEmpty());
    return answers;
  }

  private static String devices(BackupServer server, String uid) throws Exception {
    return AppTestSupport.call(server, "GET", "/users/" + uid + "/devices", "dan@example.org", "s3cret", null)[1];
  }

  /**
   * Failures are turned into AssertionError so the call can be used inside idleUntil lambdas.
   */
  private static String attribute(BackupServer server, String path) {
    try {
      return AppTestSupport.call(server, "GET", path, "dan@example.org", "s3cret", null)[1];
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
