/*
 * These tests drive SharingActivity as another app's ACTION_SEND would, then check the results on
 * the backup server. mediaImage writes a temp file and a media provider row, and its uri travels
 * as EXTRA_STREAM. shareImage taps the public-links choice, catches the service start it causes,
 * and runs ForegroundShareService until it stops itself. upload, sharedFiles, latest and await
 * call SharingSnapshot and the app's network client directly, so other tests can build drives and
 * folders with them. logInWithDrives must run first, and end cancels the app's queued requests
 * before stopping the server.
 */
package com.aldedor.android.objectstore.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import org.robolectric.RuntimeEnvironment;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.BackupServer;
import standin.MediaProvider;
import unnamed.AppPreferences;
import unnamed.AuthHeaderProvider;
import unnamed.SelectedFile;
import java.util.ArrayList;
import unnamed.BackupRecord;
import unnamed.ResponseCallback;
import com.android.volley.VolleyError;
import com.aldedor.android.KeepitApplication;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Sharing a phone's image from another app: ACTION_SEND, the public-links choice, the foreground upload. */
@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {

  /**
   * The application the media provider was last registered for. Robolectric gives each test a new
   * application, so this comparison registers the provider once per test.
   */
  static Application mediaHost;

  /** A MediaStore image row holding name's bytes, in the phone's media provider stand-in. */
  static Uri mediaImage(String name, String content) throws Exception {
    // A temp file holds the content, and the row's _data column points at it, so reading the uri
    // returns exactly these bytes.
    File file = File.createTempFile("img", ".jpg");
    Files.write(file.toPath(), content.getBytes());
    // One provider for the whole test: a new one would start its row ids again, and earlier uris would read its rows.
    if (mediaHost != RuntimeEnvironment.getApplication()) {
      Robolectric.setupContentProvider(MediaProvider.class, "media");
      mediaHost = RuntimeEnvironment.getApplication();
    }
    ContentValues row = new ContentValues();
    row.put("_data", file.getPath());
    row.put("_display_name", name);
    row.put("_size", file.length());
    row.put("mime_type", "image/jpeg");
    // The returned uri names the new row. Callers pass it as EXTRA_STREAM or wrap it in a
    // SelectedFile.
    return RuntimeEnvironment.getApplication().getContentResolver()
        .insert(Uri.parse("content://media/external/images/media"), row);
  }

  /** Makes ann's account with what sharing into an online drive takes (public links, online drives) and any other feature named, and logs in. */
  public static void logInWithDrives(BackupServer server, String... features) throws Exception {
    server.addUser("ann@example.org", "s3cret");
    // Public links and online drives are always enabled. Any extra features are added on top and
    // set before the login.
    for (String feature : List.of("publiclinks", "onlinedrives")) server.setFeature("ann@example.org", feature, true);
    for (String feature : features) server.setFeature("ann@example.org", feature, true);
    AppTestSupport.logIn("ann@example.org", "s3cret");
  }

  /** Shares one MediaStore image from another app into the account's "Shared Files" drive. */
  public static ForegroundShareService shareImage(String name) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Uri uri = mediaImage(name, "jpeg bytes of " + name);
    Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
    ActivityController<SharingActivity> controller = Robolectric.buildActivity(SharingActivity.class, send).setup();
    SharingActivity activity = controller.get();
    // The click is made only once the button exists and the client's resources report public links
    // enabled.
    AppTestSupport.idleUntil(() -> activity.findViewById(R.id.publicLinksButton) != null
        && KeepitApplication.getInstance().getNetworkManager().getResources().publicLinksEnabled);
    activity.findViewById(R.id.publicLinksButton).performClick();
    // The tap starts the upload service asynchronously. peek waits without consuming the intent,
    // and get then takes it.
    AppTestSupport.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
    Intent start = shadowOf(app).getNextStartedService();
    ForegroundShareService service =
        Robolectric.buildService(ForegroundShareService.class, start).create().startCommand(0, 1).get();
    // An AssertionError from idleUntil is caught, so the wait is tried up to three times. The loop
    // ends early once the service has stopped itself, and callers assert that state afterwards.
    for (int i = 0; i < 3 && !shadowOf(service).isStoppedBySelf(); i++) {
      try {
        AppTestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf());
      } catch (AssertionError slowFirstUpload) {
      }
    }
    // The activity is taken through pause, stop and destroy before returning, so later activities
    // in the same test start from a clean state.
    controller.pause().stop().destroy();
    return service;
  }

  /** Uploads files (name, content, ...) into path of a device on top of the snapshot rootHash and posts a new snapshot, as the online-drive upload does. */
  public static void upload(String deviceId, String rootHash, String path, String... namesAndContents) throws Exception {
    // The snapshot client uses a basic-auth Authorization header built from the device credentials
    // stored at login, together with the stored API url.
    SharingSnapshot share = new SharingSnapshot(RuntimeEnvironment.getApplication(),
        new AuthHeaderProvider().basicAuthHeaders(AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getDeviceUsername(),
            AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getDevicePassword()).get("Authorization"),
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getApiUrl());
    share.deviceId = deviceId;
    // rootHash is the snapshot to build on. A null root with an empty path uploads into the top of
    // a drive that has no root yet.
    share.rootHash = rootHash;
    share.path = path;
    share.items = new ArrayList<>();
    // Arguments are taken in pairs: ("b.vcf", CARD, "c.ics", EVENT) gives two items, each backed
    // by its own media row.
    for (int i = 0; i < namesAndContents.length; i += 2) {
      Uri uri = mediaImage(namesAndContents[i], namesAndContents[i + 1]);
      // The size given is the content's character count, which equals its byte count for ASCII
      // content.
      share.items.add(new SelectedFile(uri, namesAndContents[i], null, namesAndContents[i + 1].length(), 0, 1_700_000_000));
    }
    // createSnapshot runs on its own thread, and the test thread polls until that thread ends, so
    // the upload has finished when the method returns.
    Thread worker = new Thread(() -> share.createSnapshot(RuntimeEnvironment.getApplication()));
    worker.start();
    AppTestSupport.idleUntil(() -> !worker.isAlive());
  }

  /** Ends a test: the app's pending requests are dropped and the server stops. */
  public static void end(BackupServer server) {
    // Every queued request is cancelled before the server stops, so none of this test's requests
    // run after it.
    KeepitApplication.getInstance().getRequestQueue().cancelAll(request -> true);
    server.stop();
  }

  /** Runs one call of the app's client and returns what its callback is given. */
  public static <T> T await(Consumer<ResponseCallback<T>> call) throws Exception {
    // An AtomicReference carries the response from the callback to the waiting thread. The wait
    // ends at the first non-null response.
    AtomicReference<T> got = new AtomicReference<>();
    call.accept(new ResponseCallback<T>() {
      @Override public void onResponse(T response) { got.set(response); }
      // An error throws AssertionError, so a failed call is never mistaken for a slow one.
      @Override public void onError(VolleyError error) { throw new AssertionError(error); }
    });
    AppTestSupport.idleUntil(() -> got.get() != null);
    return got.get();
  }

  /** The id of the account's "Shared Files" drive, made on first use, as the app's client finds it. */
  public static String sharedFiles() throws Exception {
    // The client looks up the "Shared Files" drive and creates it if it is missing, as the
    // shareImage flow does.
    return await(cb -> KeepitApplication.getInstance().getNetworkManager().getSharedFilesFolder(cb, "t"));
  }

  /** The device's latest backup, as the app's client fetches it. */
  public static BackupRecord latest(String deviceId) throws Exception {
    List<BackupRecord> backups = await(cb -> KeepitApplication.getInstance().getNetworkManager().getDeviceHistoryLatest(cb, deviceId, "t"));
    // The client's list is read at index 0, which is taken as the latest backup.
    return backups.get(0);
  }

  /** The names the location picker lists. */
  static List<String> names(SharingBrowserFragment picker) {
    List<String> names = new ArrayList<>();
    ListView list = picker.getView().findViewById(R.id.list);
    // The adapter is checked on every pass, so a picker whose list has no adapter yet yields an
    // empty list and no crash.
    for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
      names.add(((SharingBrowserFragment.FileNode) list.getAdapter().getItem(i)).name);
    }
    return names;
  }

  static void open(SharingBrowserFragment picker, String name) {
    ListView list = picker.getView().findViewById(R.id.list);
    int i = names(picker).indexOf(name);
    // The click passes a row view built by the adapter, with position i also used as the id, just
    // as a touch on the row would.
    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
  }

  static void newFolder(SharingBrowserFragment picker, String name) {
    picker.getView().findViewById(R.id.tvCreateNewFolder).performClick();
    // The create-folder tap opens a dialog whose view is the name field, so the latest dialog is
    // filled in and confirmed.
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(ask).getView()).setText(name);
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The main looper is idled so the new folder is in the list before the next call looks for it
    // by name.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test
  public void sharedImageIsUploadedWithASnapshot() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    logInWithDrives(server);
    ForegroundShareService service = shareImage("beach.jpg");
    // The service has stopped itself, which shows the share finished.
    assertTrue(shadowOf(service).isStoppedBySelf());
    // The Shared Files drive now has a latest snapshot with a hash.
    assertNotNull(latest(sharedFiles()).getHash());
    // The first upload into a new online drive, which has no root yet, makes its first snapshot.
    String drive = await(cb -> KeepitApplication.getInstance().getNetworkManager().createOnlineDrive(cb, "Trip", "t"));
    // A null rootHash is used because the new drive has no root yet.
    upload(drive, null, "", "first.jpg", "jpeg bytes of first.jpg");
    assertNotNull(latest(drive).getHash());

    // In the location picker, a folder made in the drive and opened again lists the subfolder made in it.
    Intent pick = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, mediaImage("map.jpg", "map"));
    SharingActivity picking = Robolectric.buildActivity(SharingActivity.class, pick).setup().get();
    AppTestSupport.idleUntil(() -> picking.findViewById(R.id.onlineDrivesButton) != null
        && KeepitApplication.getInstance().getNetworkManager().getResources().onlineDrivesEnabled);
    picking.findViewById(R.id.onlineDrivesButton).performClick();
    AppTestSupport.idleUntil(() -> picking.findViewById(R.id.llLocation) != null);
    picking.findViewById(R.id.llLocation).performClick();
    AppTestSupport.idleUntil(() -> picking.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SharingBrowserFragment);
    SharingBrowserFragment picker = (SharingBrowserFragment) picking.getSupportFragmentManager().findFragmentById(android.R.id.content);
    // Opening Trip waits until its node has a hash, which the upload's snapshot gives it.
    AppTestSupport.idleUntil(() -> names(picker).contains("Trip")
        && picker.currentFolder.children.get(names(picker).indexOf("Trip")).getHash() != null);
    open(picker, "Trip");
    // The drive holds only the uploaded file.
    AppTestSupport.idleUntil(() -> names(picker).equals(List.of("first.jpg")));
    newFolder(picker, "album");
    open(picker, "album");
    newFolder(picker, "day one");
    // Going back returns to the drive. Opening album again then lists "day one", which shows the
    // subfolder was kept after leaving the picker.
    picking.onBackPressed();
    open(picker, "album");
    assertEquals(List.of("day one"), names(picker));

    // A product the account lacks is told on the share screen.
    server.setFeature("ann@example.org", "onlinedrives", false);
    Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, mediaImage("sea.jpg", "sea"));
    SharingActivity activity = Robolectric.buildActivity(SharingActivity.class, send).setup().get();
    // The click waits until the client's resources report online drives disabled, so the tap
    // reaches the branch that shows the toast.
    AppTestSupport.idleUntil(() -> activity.findViewById(R.id.onlineDrivesButton) != null
        && !KeepitApplication.getInstance().getNetworkManager().getResources().onlineDrivesEnabled);
    activity.findViewById(R.id.onlineDrivesButton).performClick();
    // The main looper is idled so the toast is posted before it is read.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(activity.getString(R.string.product_online_drives), ShadowToast.getTextOfLatestToast());
    end(server);
  }
}
