/*
 * These tests run the backup JobService the way JobScheduler would and check what reaches the
 * server. A test first starts the backup server and logs in with every backup type on, sets a
 * battery level and fills the phone's content providers with media, a contact, an SMS and a
 * calendar event. It then calls onStartJob and polls until the service shadow reports jobFinished.
 * Results are read back through the app's own history client and restore loader, the Realm store,
 * and raw server calls. The helpers are public static so other tests can reuse them. They all act
 * on the same application singleton, preferences and running server, so loginWithAllTypes comes
 * before runBackupJob, and each test stops the server at its end.
 */
package com.aldedor.android.objectstore.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;
import io.realm.Realm;
import standin.BackupServer;
import standin.CalendarProvider;
import standin.ContactsProvider;
import standin.MediaProvider;
import standin.TelephonyProvider;
import unnamed.AppPreferences;
import unnamed.BackupAlarms;
import unnamed.BackupRecord;
import unnamed.BackupWorker;
import unnamed.BackupTreeLoader;
import unnamed.Device;
import unnamed.KeepitBaseApplication;
import unnamed.ResponseCallback;

/** Backup jobs run through JobService as JobScheduler starts them, against the server and provider stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JobServiceTest {
  /**
   * The account's email, used for the server user, the login and the calendar's account name.
   */
  static final String EMAIL = "ann@example.org";

  /** JobParameters as the host hands them to onStartJob. */
  static JobParameters params(int jobId) throws Exception {
    // JobParameters is built by reflection: the loop picks the public constructor with thirteen
    // parameters. The job id goes in the third slot, both extras are empty bundles, and the other
    // arguments are null, zero or false.
    for (java.lang.reflect.Constructor<?> c : JobParameters.class.getConstructors()) {
      if (c.getParameterCount() == 13) {
        return (JobParameters) c.newInstance(null, null, jobId, new PersistableBundle(), new Bundle(), null, 0,
            false, false, false, null, null, null);
      }
    }
    // This line is reached only when no public constructor has thirteen parameters, so the test
    // fails here instead of handing null to onStartJob.
    throw new AssertionError("no JobParameters constructor");
  }

  /** Starts the server, logs in through the app's account manager and turns every backup type on. */
  public static BackupServer loginWithAllTypes() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    // The user must exist on the server before logIn below, or the login has no account to match.
    server.addUser(EMAIL, "s3cret");
    // A fixed ANDROID_ID is written to secure settings before the login, so every test run sees
    // the same value.
    android.provider.Settings.Secure.putString(KeepitApplication.getAppContext().getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    AppTestSupport.logIn(EMAIL, "s3cret");
    // Granted through the Robolectric application shadow: read access to storage, contacts, SMS
    // and calendars, plus write access to contacts and calendars.
    shadowOf(KeepitApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_SMS,
        Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    // At 80 percent the run goes ahead. The low-battery test shows that 10 percent makes the job
    // finish at once without running.
    battery(80);
    AppPreferences prefs = AppPreferences.getInstance(KeepitApplication.getAppContext());
    // Every type is switched on in the shared preferences singleton, so each kind fillPhone writes
    // is eligible for the run.
    prefs.setBackupPhotos(true);
    prefs.setBackupVideos(true);
    prefs.setBackupContacts(true);
    prefs.setBackupMessages(true);
    prefs.setBackupCalendars(true);
    return server;
  }

  /** The battery at that percentage, unplugged, as the system announces it. */
  static void battery(int level) {
    // The broadcast is sticky, so a receiver registered later still gets this state. EXTRA_SCALE
    // of 100 makes EXTRA_LEVEL a plain percentage (level 10 over scale 100 is 10 percent). No plug
    // extra is set, so the battery reads as unplugged.
    KeepitApplication.getInstance().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
        .putExtra(android.os.BatteryManager.EXTRA_LEVEL, level).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
    // Idling the main looper delivers the broadcast to registered receivers before the helper
    // returns.
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
  }

  /** Registers empty provider stand-ins, as a phone with nothing on it. */
  public static void emptyPhone() {
    // Each provider is registered under the authority the app's resolver queries; "media" serves
    // the MediaStore uris.
    Robolectric.setupContentProvider(MediaProvider.class, "media");
    Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    // One TelephonyProvider instance is created for the three authorities given as a semicolon
    // list, so Sms, Mms and MmsSms uris all reach the same rows.
    Robolectric.buildContentProvider(TelephonyProvider.class).create("sms;mms;mms-sms");
  }

  /** Fills empty provider stand-ins with eight photos and one item of each other kind. */
  public static void fillPhone() throws Exception {
    // Fills freshly registered, empty providers, so the counts the tests check are exactly what
    // this method inserts.
    emptyPhone();
    ContentResolver resolver = KeepitApplication.getAppContext().getContentResolver();
    // Eight photos, each with its own path and therefore its own content, so none of them share
    // bytes.
    for (int i = 0; i < 8; i++) {
      media(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/beach" + i + ".jpg", "image/jpeg");
    }
    media(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/party.mp4", "video/mp4");
    ContentValues values = new ContentValues();
    // The raw contact is inserted with the still-empty values. Its id is the last path segment of
    // the returned uri, and the name row below links to it.
    long raw = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values).getLastPathSegment());
    values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
    // Positional StructuredName columns: data1 display name, data2 given name, data3 family name,
    // data5 middle name, data6 suffix.
    values.put("data1", "Bob Stone");
    values.put("data2", "Bob");
    values.put("data3", "Stone");
    values.put("data5", "Lee");
    values.put("data6", "Jr.");
    resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    // The values object is reused between rows. Clearing it keeps the contact columns out of the
    // SMS row, and later the SMS columns out of the calendar row.
    values.clear();
    values.put("address", "+4512345678");
    values.put("body", "See you at eight");
    values.put("date", 1700000000000L);
    // An SMS type of 1 is an inbox message.
    values.put("type", 1);
    resolver.insert(Telephony.Sms.CONTENT_URI, values);
    values.clear();
    values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
    values.put(CalendarContract.Calendars.ACCOUNT_NAME, EMAIL);
    // The calendar's id comes from the returned uri, the same way as the raw contact's id, and the
    // event below points at it.
    long cal = Long.parseLong(resolver.insert(CalendarContract.Calendars.CONTENT_URI, values).getLastPathSegment());
    values.clear();
    values.put(CalendarContract.Events.CALENDAR_ID, cal);
    values.put(CalendarContract.Events.TITLE, "Review");
    values.put(CalendarContract.Events.DTSTART, 1700000000000L);
    // The end is 3,600,000 ms after the start, so the event lasts one hour.
    values.put(CalendarContract.Events.DTEND, 1700003600000L);
    values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
    resolver.insert(CalendarContract.Events.CONTENT_URI, values);
  }

  /**
   * The default content is "bytes of " followed by the path, so files with different paths always
   * have different bytes. The preview tests compare against this prefix.
   */
  public static void media(ContentResolver resolver, Uri collection, String path, String mime) throws Exception {
    media(resolver, collection, path, mime, ("bytes of " + path).getBytes());
  }

  static void media(ContentResolver resolver, Uri collection, String path, String mime, byte[] content) throws Exception {
    // The file is real and sits under external storage, so a reader opening the row's DATA path
    // finds these bytes.
    File file = new File(Environment.getExternalStorageDirectory(), path);
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(content);
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, file.getPath());
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
    // SIZE is taken from the file after writing, so it always matches the content length.
    values.put(MediaStore.MediaColumns.SIZE, file.length());
    // MediaStore date columns hold seconds, unlike the millisecond dates in the SMS and event
    // rows.
    values.put(MediaStore.MediaColumns.DATE_ADDED, 1700000000L);
    values.put(MediaStore.MediaColumns.DATE_MODIFIED, 1700000000L);
    resolver.insert(collection, values);
  }

  /** Runs the backup job as the host would and waits for jobFinished. */
  public static ShadowJobService runBackupJob() throws Exception {
    // A fresh service is built on each call, so the same test can run the job several times.
    JobService service = Robolectric.buildService(JobService.class).create().get();
    ShadowJobService shadow = shadowOf(service);
    // onStartJob must return true, meaning the work continues after the call returns. The helper
    // then polls until the shadow records jobFinished.
    assertTrue(service.onStartJob(params(BackupAlarms.JOB_BACKUP)));
    AppTestSupport.idleUntil(shadow::getIsJobFinished);
    // The shadow is returned so a caller can check getIsRescheduleNeeded after the run.
    return shadow;
  }

  /** The latest snapshot of this device, loaded by the app's restore loader. */
  public static BackupTreeLoader loadLatest() throws Exception {
    List<BackupRecord> latest = new ArrayList<>();
    // The callback fills a local list. An error throws AssertionError, so a failed fetch cannot
    // look like an empty history.
    KeepitApplication.getInstance().getNetworkManager().getDeviceHistoryLatest(new ResponseCallback() {
      public void onResponse(Object o) { latest.addAll((List<BackupRecord>) o); }
      public void onError(com.android.volley.VolleyError e) { throw new AssertionError(e); }
    }, AppPreferences.getInstance(KeepitApplication.getAppContext()).getDeviceId(), null);
    // Polls until the client has delivered at least one record; the first record is taken as the
    // latest snapshot.
    AppTestSupport.idleUntil(() -> !latest.isEmpty());
    BackupTreeLoader loader = BackupTreeLoader.getInstance(KeepitApplication.getAppContext());
    // The snapshot is set on the loader singleton before load is called with that snapshot's hash.
    loader.setSnapshot(latest.get(0));
    loader.load(latest.get(0).getHash());
    return loader;
  }

  @Test
  public void backupJobUploadsEveryKindAndTheLatestSnapshotHoldsThem() throws Exception {
    BackupServer server = loginWithAllTypes();
    fillPhone();
    ShadowJobService job = runBackupJob();
    // No reschedule request means the run ended as a success for JobScheduler.
    assertFalse(job.getIsRescheduleNeeded());
    // More than ten items: the completion reaches BackupNotificationReceiver, which posts it.
    NotificationManager notifications = (NotificationManager) KeepitApplication.getAppContext()
        .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    // The notification is posted asynchronously by a receiver, so the test polls for id 1024
    // before reading its title.
    AppTestSupport.idleUntil(() -> shadowOf(notifications).getNotification(1024) != null);
    assertEquals(KeepitApplication.getAppContext().getString(R.string.notif_complete),
        shadowOf(shadowOf(notifications).getNotification(1024)).getContentTitle().toString());

    BackupTreeLoader tree = loadLatest();
    // The counts match fillPhone: eight photos, and one video, contact, message and calendar.
    assertEquals(8, tree.getImages().size());
    assertEquals("party.mp4", tree.getVideos().get(0).getChunkedFile().getName());
    assertEquals(1, tree.getContacts().size());
    assertEquals(1, tree.getMessages().size());
    assertEquals(1, tree.getCalendars().size());
    // A contact and a calendar carry their export's size, beside the two bytes of their one chunk.
    assertTrue(tree.getContacts().get(0).getChunkedFile().getSize() > 2);
    assertTrue(tree.getCalendars().get(0).getChunkedFile().getSize() > 2);
    AppPreferences prefs = AppPreferences.getInstance(KeepitApplication.getAppContext());
    // The server path of this device, built from the stored user and device ids, used for the raw
    // calls below.
    String device = "/users/" + prefs.getUserId() + "/devices/" + prefs.getDeviceId();

    // Once the run's device and its latest backup are stored, a run with nothing new posts no second
    // snapshot, and later runs don't send the unchanged thread again.
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    // The follow-up runs are only meaningful once Realm holds the device row with its latest
    // backup, so the test waits for both.
    AppTestSupport.idleUntil(() -> {
      Device stored = realm.where(Device.class).equalTo("guid", prefs.getDeviceId()).findFirst();
      return stored != null && stored.getBackupLatest() != null;
    });
    // A one-element array serves as a counter the anonymous receiver can change.
    int[] threadsSent = {0};
    // Registered before the second run, so the counter covers the message-progress broadcasts of
    // both later runs.
    LocalBroadcastManager.getInstance(KeepitApplication.getAppContext()).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) { threadsSent[0]++; }
    }, new IntentFilter("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_MESSAGES"));
    runBackupJob();
    // Splitting the history response on "<backup>" gives one more piece than there are tags, so
    // minus one is the number of backups. One backup means the second run posted no new snapshot.
    assertEquals(1, AppTestSupport.call(server, "GET", device + "/history/first", EMAIL, "s3cret", null)[1].split("<backup>").length - 1);
    runBackupJob();
    // Zero broadcasts across both later runs means the unchanged message thread was never sent
    // again.
    assertEquals(0, threadsSent[0]);
    // The run told the server this app's version with the device's info.
    assertTrue(AppTestSupport.call(server, "GET", device + "/attributes/ConnectorSysInfo", EMAIL, "s3cret", null)[1]
        .contains("<connectorversion>1.15.9</connectorversion>"));
    // The Realm instance is closed and the server stopped, so the next test starts from nothing.
    realm.close();
    server.stop();
  }

  @Test
  public void aLowBatterySkipsTheRunAndASnapshotPastTheQuotaIsReported() throws Exception {
    BackupServer server = loginWithAllTypes();
    fillPhone();
    battery(10);
    // The service is built directly, not through runBackupJob, because at 10 percent the job must
    // finish without any idling.
    JobService service = Robolectric.buildService(JobService.class).create().get();
    service.onStartJob(params(BackupAlarms.JOB_BACKUP));
    // jobFinished is already recorded as onStartJob returns, so the low-battery skip is decided
    // synchronously.
    assertTrue(shadowOf(service).getIsJobFinished());
    // The skipped run asks for no reschedule.
    assertFalse(shadowOf(service).getIsRescheduleNeeded());

    battery(80);
    // The quota limit is set only after the skip, so it affects the second run and no other.
    server.setQuotaLimit(EMAIL, 10);
    runBackupJob();
    // The refusal is told at once; the run's completion notice then follows as the worker writes it.
    AppTestSupport.idleUntil(() -> KeepitApplication.getAppContext().getString(R.string.toast_data_quota_evaluated)
        .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    server.stop();
  }

  @Test
  public void aRunStoppedWhileItMatchesTheLatestBackupNoLongerCountsAsRunning() throws Exception {
    BackupServer server = loginWithAllTypes();
    emptyPhone();
    // A single photo is enough to give the device a first backup and a stored device row.
    media(KeepitApplication.getAppContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/a.jpg", "image/jpeg");
    runBackupJob();
    String deviceId = AppPreferences.getInstance(KeepitApplication.getAppContext()).getDeviceId();
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    // The second run is started only after Realm has the device row, so it takes the path that
    // waits for the latest backup.
    AppTestSupport.idleUntil(() -> realm.where(Device.class).equalTo("guid", deviceId).findFirst() != null);
    realm.close();
    // The next run first waits for the device's latest backup, which the main looper delivers: the job stops meanwhile.
    JobService service = Robolectric.buildService(JobService.class).create().get();
    service.onStartJob(params(BackupAlarms.JOB_BACKUP));
    while (!BackupWorker.isRunning()) Thread.sleep(5);
    // onStopJob arrives while the worker is still waiting. The next line checks that the running
    // flag clears anyway.
    service.onStopJob(params(BackupAlarms.JOB_BACKUP));
    AppTestSupport.idleUntil(() -> !BackupWorker.isRunning());
    server.stop();
  }

  @Test
  public void aVideoWhoseFirstChunkTheServerHoldsSendsItsSecondFromTheRightOffset() throws Exception {
    BackupServer server = loginWithAllTypes();
    emptyPhone();
    ContentResolver resolver = KeepitApplication.getAppContext().getContentResolver();
    // 8 MiB plus 4 KiB of content, which the test expects to split into two chunks.
    byte[] content = new byte[8 * 1024 * 1024 + 4096];
    // A fixed seed makes the random bytes the same on every run.
    new java.util.Random(7).nextBytes(content);
    media(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/take1.mp4", "video/mp4", content);
    runBackupJob();
    // The second take begins as the first: its first chunk is on the server already, its second is not.
    content[content.length - 1]++;
    media(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/take2.mp4", "video/mp4", content);
    runBackupJob();

    List<String> hashes = null;
    // The restored tree is searched by name to find take2's chunk list.
    for (unnamed.RestoreItem video : loadLatest().getVideos()) {
      if (video.getChunkedFile().getName().equals("take2.mp4")) hashes = video.getChunkedFile().getHashes();
    }
    // Two hashes confirm that take2 was split into two chunks.
    assertEquals(2, hashes.size());
    // Status "200" at index 0 of the raw response shows the server holds the new second chunk
    // under its hash.
    assertEquals("200", AppTestSupport.call(server, "GET", "/object/" + hashes.get(1), EMAIL, "s3cret", null)[0]);
    server.stop();
  }
}
