/*
 * Fills the server with one account's devices through its HTTP API, logs in, and reads the
 * MainActivity devices list by flattening every TextView text in it, in layout order. Rows are
 * addressed by the index of a text in that flat list, and tap maps such an index back to the row
 * that holds it. The first test covers the Computers and Online drives groups, their order and
 * expansion, and each device's backup status line. It also covers the information dialog for a
 * device without a backup, removal of stored devices, and a what's-new dialog shown only once. The
 * second test drops a stored device the server no longer lists, then deletes the device token so a
 * refresh logs out to LoginActivity.
 */
package com.aldedor.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.R;
import com.aldedor.android.activity.LoginActivity;
import com.aldedor.android.activity.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import standin.BackupServer;
import unnamed.AppPreferences;
import unnamed.Device;
import unnamed.ServiceType;

/** The devices list on the main screen, the what's-new dialog, and a forced logout from a refresh. */
@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest {
  private static final String EMAIL = "kim@example.org";

  @Test
  public void devicesShowGroupedByKindAndWhatsNewShowsOnce() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    String uid = server.addUser(EMAIL, "s3cret");
    // Without this feature on the account, no Online drives group is listed.
    server.setFeature(EMAIL, "onlinedrives", true);
    addDevice(server, uid, "<pc><name>Office</name><type>windows</type></pc>");
    addDevice(server, uid, "<drive><name>Box</name></drive>");
    addDevice(server, uid, "<pc><name>Den</name><type>windows</type></pc>");
    addDevice(server, uid, "<pc><name>Hall</name><type>windows</type></pc>");
    // Attic's path is /users/<uid>/devices/<guid>, built from the guid addDevice returns.
    String attic = "/users/" + uid + "/devices/" + addDevice(server, uid, "<pc><name>Attic</name><type>osx</type></pc>");
    // Attic has its icon and a backup; Office has no icon attribute.
    AppTestSupport.call(server, "PUT", attic + "/attributes/icon_" + attic.substring(attic.lastIndexOf('/') + 1), EMAIL, "s3cret", "mac1");
    // The object id is the lowercase hex SHA-256 of the exact body posted on the next line, so the
    // history entry can name it as its root.
    String root = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest("tr".getBytes()));
    AppTestSupport.call(server, "POST", "/object/" + root, EMAIL, "s3cret", "tr");
    // The timestamp is cut to whole seconds before Instant prints it in ISO-8601. A 201 shows the
    // entry was stored.
    assertEquals("201", AppTestSupport.call(server, "POST", attic + "/history", EMAIL, "s3cret", "<backup><root>" + root
        + "</root><tstamp>" + java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS) + "</tstamp><type>c</type></backup>")[0]);
    AppTestSupport.logIn(EMAIL, "s3cret");
    ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = first.get();
    RecyclerView list = main.findViewById(R.id.rvDevices);
    // Devices arrive from the network, so the test polls until the Online drives header is laid
    // out.
    AppTestSupport.idleUntil(() -> texts(list).contains("Online drives"));
    assertEquals(R.drawable.ic_group_collapsed, arrow(list));
    // Tapping the Online drives header, then row 0 (Computers), opens both groups. The arrow check
    // after the second tap reads the first row again.
    tap(list, texts(list).indexOf("Online drives"));
    tap(list, 0);
    AppTestSupport.idleUntil(() -> texts(list).contains("Box"));
    assertEquals(R.drawable.ic_group_expanded, arrow(list));
    List<String> shown = texts(list);
    assertEquals(shown.toString(), 0, shown.indexOf("Computers"));
    assertTrue(shown.toString(), shown.indexOf("Attic") < shown.indexOf("Office"));
    assertTrue(shown.toString(), shown.indexOf("Office") < shown.indexOf("Online drives"));
    assertTrue(shown.toString(), shown.indexOf("Online drives") < shown.indexOf("Box"));
    String noBackup = main.getString(R.string.devices_no_backup);
    // The text just after a device's name is its status line. Attic's changes from "no backup"
    // once its history is loaded.
    AppTestSupport.idleUntil(() -> !texts(list).get(texts(list).indexOf("Attic") + 1).equals(noBackup));
    assertEquals(noBackup, texts(list).get(texts(list).indexOf("Office") + 1));
    assertEquals(View.GONE, main.findViewById(R.id.tvNoDevicesText).getVisibility());
    // A device with no backup yet only tells so.
    tap(list, shown.indexOf("Box"));
    assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Information"));
    // Two of the four computers go from the store, as a refresh takes out devices the server no longer lists.
    io.realm.Realm realm = io.realm.Realm.getInstance(unnamed.KeepitBaseApplication.createRealmConfiguration());
    // The deletion goes through the store; the list drops the rows by itself, without a refresh.
    realm.executeTransaction(r -> r.where(unnamed.Device.class).in("name", new String[] {"Den", "Hall"}).findAll().deleteAllFromRealm());
    realm.close();
    AppTestSupport.idleUntil(() -> !texts(list).contains("Den") && !texts(list).contains("Hall"));
    List<String> left = texts(list);
    assertTrue(left.toString(), left.indexOf("Computers") == 0 && 0 < left.indexOf("Attic") && left.indexOf("Attic") < left.indexOf("Office")
        && left.indexOf("Office") < left.indexOf("Online drives") && left.indexOf("Online drives") < left.indexOf("Box"));

    // What's-new was not marked shown here, so the first start adds it.
    DialogFragment whatsNew = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("whats_new");
    assertNotNull(whatsNew);
    whatsNew.getDialog().findViewById(R.id.dialogWhatsNew_button_confirm).performClick();
    // The first screen is destroyed before the second is built, so only the second can hold a
    // dialog.
    first.pause().stop().destroy();
    ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(second.get().getSupportFragmentManager().findFragmentByTag("whats_new"));
    // The screen goes before the server, so no message of a request cut off by the stop is shown in the next test.
    second.pause().stop().destroy();
    server.stop();
  }

  @Test
  public void aRefreshAfterTheServerForgetsTheDeviceTokenLogsOut() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    String uid = server.addUser(EMAIL, "s3cret");
    AppTestSupport.logIn(EMAIL, "s3cret");
    AppPreferences prefs = AppPreferences.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
    // A computer stored from an earlier list goes once the server lists no device at all.
    io.realm.Realm realm = io.realm.Realm.getInstance(unnamed.KeepitBaseApplication.createRealmConfiguration());
    // A computer stored locally with guid "gone", which the server does not know.
    Device gone = new Device();
    gone.setGuid("gone");
    gone.setName("Old PC");
    gone.setType(ServiceType.PC);
    realm.executeTransaction(r -> r.copyToRealm(gone));
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The refresh on start empties the store and shows the no-devices text. Both are polled
    // because they come from a network call.
    AppTestSupport.idleUntil(() -> realm.where(Device.class).count() == 0
        && main.findViewById(R.id.tvNoDevicesText).getVisibility() == View.VISIBLE);
    realm.close();
    // The device token named in prefs is deleted on the server, so the app's next request with it
    // fails.
    AppTestSupport.call(server, "DELETE", "/users/" + uid + "/tokens/" + prefs.getDeviceUsername(), EMAIL, "s3cret", null);

    DevicesFragment devices = (DevicesFragment) main.getSupportFragmentManager()
        .findFragmentByTag(DevicesFragment.Companion.getTag());
    // Calls the refresh directly instead of by a swipe gesture.
    devices.onRefresh();
    AppTestSupport.idleUntil(() -> prefs.getUserId() == null && main.isFinishing());
    android.content.Intent next = shadowOf(main.getApplication()).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    // The started intent opens a working login form.
    assertNotNull(Robolectric.buildActivity(LoginActivity.class, next).setup().get().findViewById(R.id.etEmail));
    server.stop();
  }

  /** Adds a device as another client of the account would; returns its guid. */
  private static String addDevice(BackupServer server, String uid, String xml) throws Exception {
    // A 201 shows the device was created.
    assertEquals("201", AppTestSupport.call(server, "POST", "/users/" + uid + "/devices", EMAIL, "s3cret", xml)[0]);
    // Pulls the name out of the posted XML, for example "<pc><name>Den</name>...</pc>" gives
    // "Den". This works because the XML is one line, where '.' matches every character.
    String name = xml.replaceAll(".*<name>(.*)</name>.*", "$1");
    // Takes the guid whose element comes right before that name in the device list. If nothing
    // matches, replaceAll hands back the whole body.
    return AppTestSupport.call(server, "GET", "/users/" + uid + "/devices", EMAIL, "s3cret", null)[1]
        .replaceAll(".*<guid>(\\w+)</guid><name>" + name + "</name>.*", "$1");
  }

  /** The image resource of the first row's expand arrow. */
  private static int arrow(RecyclerView list) {
    // Called only to measure and lay out the list, so getChildAt(0) has a row.
    texts(list);
    return shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.indicator)).getDrawable()).getCreatedFromResId();
  }

  /** Taps the list row holding the given text index, as a finger would, to open a group. */
  private static void tap(RecyclerView list, int textIndex) {
    View row = null;
    // Keeps a running count n of texts per row, and stops at the first row whose count passes the
    // index. Example: rows with 1, 2 and 2 texts put index 3 in the third row, since n goes 1, 3,
    // 5.
    for (int i = 0, n = 0; i < list.getChildCount() && row == null; i++) {
      List<String> rowTexts = new ArrayList<>();
      collect(list.getChildAt(i), rowTexts);
      if (textIndex < (n += rowTexts.size())) row = list.getChildAt(i);
    }
    // The touch lands 10 px in from the row's left edge, at half its height, so it stays on that
    // row.
    float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
    long t = android.os.SystemClock.uptimeMillis();
    list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    // A fixed 1080x4000 layout gives every row of the short test lists a view, so the texts cover
    // the whole list.
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 1080, 4000);
    collect(view, texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    // Depth-first in child order. A TextView subclass such as a button adds its text too, and the
    // indices depend on that.
    if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
  }
}
