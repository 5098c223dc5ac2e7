/*
 * Backs up a filled phone, empties it, and restores photos, contacts, messages and calendars from
 * the latest snapshot through the restore screen and ForegroundImportService. column reads one
 * column of a content provider, optionally limited to one mimetype, and serves both to set up data
 * and to check what came back. The default SMS role passes to the app through a warning dialog and
 * a system prompt before the service starts, and the last activity started for result must offer
 * it back to the former holder. The service command runs while the server object's monitor is held
 * and the screen is left and reopened.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Telephony;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import com.aldedor.android.activity.MainActivity;
import com.aldedor.android.objectstore.job.JobServiceTest;
import com.aldedor.android.objectstore.restore.ForegroundImportService;
import io.realm.Realm;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;
import standin.BackupServer;

/** Restore into an emptied phone from the restore screen, with the default SMS role taken for the import and handed back. */
@RunWith(RobolectricTestRunner.class)
public class RestoreImportFragmentTest {

  static List<String> column(Uri uri, String name, String... mimetype) {
    List<String> values = new ArrayList<>();
    ContentResolver resolver = KeepitApplication.getAppContext().getContentResolver();
    // With no mimetype, selection and arguments are both null and every row is read; with one,
    // rows are filtered on mimetype = ?. A null cursor gives an empty list.
    try (Cursor c = resolver.query(uri, new String[] {name},
        mimetype.length == 0 ? null : "mimetype = ?", mimetype, null)) {
      while (c != null && c.moveToNext()) values.add(c.getString(0));
    }
    return values;
  }

  @Test
  public void contactsMessagesAndCalendarsComeBackFromTheSnapshot() throws Exception {
    BackupServer server = JobServiceTest.loginWithAllTypes();
    JobServiceTest.fillPhone();
    // An all-day trip of three days, kept by the phone with its end and no duration.
    android.content.ContentValues trip = new android.content.ContentValues();
    // The event joins the first calendar the provider lists, its _id passed as a string.
    trip.put(CalendarContract.Events.CALENDAR_ID, column(CalendarContract.Calendars.CONTENT_URI, "_id").get(0));
    trip.put(CalendarContract.Events.TITLE, "Trip");
    trip.put(CalendarContract.Events.DTSTART, 1699920000000L);
    // DTEND is DTSTART plus 3 × 86,400,000 ms, i.e. 259,200,000 ms or three days.
    trip.put(CalendarContract.Events.DTEND, 1699920000000L + 3 * 86400000L);
    trip.put(CalendarContract.Events.ALL_DAY, 1);
    KeepitApplication.getAppContext().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, trip);
    JobServiceTest.runBackupJob();
    JobServiceTest.emptyPhone();
    // A photo gone from the phone, with the partial download an earlier failed restore left of it.
    java.io.File photo = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/beach0.jpg");
    photo.delete();
    // The partial download lies under the external cache dir at the photo's relative path plus
    // .download, holding "stale"; the restored photo must still hold the full backed-up bytes.
    java.io.File partial = new java.io.File(KeepitApplication.getAppContext().getExternalCacheDir(), "DCIM/beach0.jpg.download");
    partial.getParentFile().mkdirs();
    java.nio.file.Files.write(partial.toPath(), "stale".getBytes());
    shadowOf(KeepitApplication.getInstance()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The phone still holds the calendar, without its event: the event goes back into it.
    android.content.ContentValues work = new android.content.ContentValues();
    work.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
    work.put(CalendarContract.Calendars.ACCOUNT_NAME, "ann@example.org");
    KeepitApplication.getAppContext().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, work);
    AppConfigStore.Companion.get(KeepitApplication.getAppContext()).setWhatsNewShown(true);

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    String deviceId = AppPreferences.getInstance(main).getDeviceId();
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    // The restore screen needs this phone's Device in the store with its latest backup set, since
    // that backup is the snapshot selected below.
    AppTestSupport.idleUntil(() -> {
      Device d = realm.where(Device.class).equalTo("guid", deviceId).findFirst();
      return d != null && d.getBackupLatest() != null;
    });
    main.showImportFragment();
    AppTestSupport.idleUntil(() -> main.getSupportFragmentManager()
        .findFragmentByTag(RestoreImportFragment.Companion.getTag()) != null);
    RestoreImportFragment screen = (RestoreImportFragment) main.getSupportFragmentManager()
        .findFragmentByTag(RestoreImportFragment.Companion.getTag());
    // copyFromRealm gives the screen a detached Device that can be used apart from the Realm that
    // loaded it.
    Device device = realm.copyFromRealm(realm.where(Device.class).equalTo("guid", deviceId).findFirst());
    screen.onDeviceSelected(device);
    screen.onSnapshotSelected(device.getBackupLatest());
    SwitchCompat messages = main.findViewById(R.id.messagesSwitch);
    // The four types are switched on only once the messages switch has become enabled.
    AppTestSupport.idleUntil(messages::isEnabled);
    ((SwitchCompat) main.findViewById(R.id.photosSwitch)).setChecked(true);
    ((SwitchCompat) main.findViewById(R.id.contactsSwitch)).setChecked(true);
    messages.setChecked(true);
    ((SwitchCompat) main.findViewById(R.id.calendarsSwitch)).setChecked(true);

    // Another app holds the SMS role: a warning, then the system prompt to take it.
    ShadowTelephony.ShadowSms.setDefaultSmsPackage("org.example.sms");
    // Start first shows a dialog tagged Warning; its action button starts the role prompt for
    // result, with the app's own package as the package extra.
    main.findViewById(R.id.startButton).performClick();
    AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("Warning") != null);
    ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Warning")).getDialog()
        .findViewById(R.id.actionButton).performClick();
    ShadowActivity shadow = shadowOf(main);
    ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
    assertEquals("com.aldedor.android", prompt.intent.getStringExtra("package"));
    // A declined prompt is answered by asking for the role, not by saying it was taken.
    assertEquals("To restore messages, make this app the default messaging app.", main.getString(R.string.message_to_restore_messages_set));
    // The default package is switched to the app before the OK result is delivered, so the screen
    // then finds the role taken and starts the import service.
    ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.aldedor.android");
    shadow.receiveResult(prompt.intent, Activity.RESULT_OK, null);

    Intent start = shadowOf(KeepitApplication.getInstance()).getNextStartedService();
    assertEquals(ForegroundImportService.class.getName(), start.getComponent().getClassName());
    // The user leaves the screen and comes back while the import waits for the server: the import
    // still restores every chosen type.
    synchronized (server) {
      Robolectric.buildService(ForegroundImportService.class, start).create().startCommand(0, 1);
      AppTestSupport.idleUntil(() -> ImportStatus.isImporting);
      main.onBackPressed();
      main.showImportFragment();
      main.getSupportFragmentManager().executePendingTransactions();
      assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.cancelButton).getVisibility());
      assertTrue(((SwitchCompat) main.findViewById(R.id.messagesSwitch)).isChecked());
    }
    // The start button showing again marks the end of the import; the content checks follow.
    AppTestSupport.idleUntil(() -> main.findViewById(R.id.startButton).getVisibility() == android.view.View.VISIBLE);

    assertEquals("bytes of DCIM/beach0.jpg", new String(java.nio.file.Files.readAllBytes(photo.toPath())));
    // In a structured name row, data2 and data3 are given and family name and data5 and data6 are
    // middle name and suffix, so each concatenation reads a pair as one string.
    assertEquals(List.of("Bob Stone"), column(ContactsContract.Data.CONTENT_URI, "data2 || ' ' || data3",
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE));
    // The middle name and suffix come back on a name without a prefix.
    assertEquals(List.of("Lee Jr."), column(ContactsContract.Data.CONTENT_URI, "data5 || ' ' || data6",
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE));
    assertEquals(List.of("See you at eight"), column(Telephony.Sms.CONTENT_URI, "body"));
    // Review comes from fillPhone and Trip from the event added above, so get(1) below picks Trip.
    assertEquals(List.of("Review", "Trip"), column(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE));
    // The trip comes back all-day, three days long.
    assertEquals("P3D 1", column(CalendarContract.Events.CONTENT_URI, "duration || ' ' || allDay").get(1));
    // Work is the only calendar after the restore, so the events were put into it and no calendar
    // was added.
    assertEquals(List.of("Work"), column(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
    // The role goes back to the app that had it.
    assertEquals("org.example.sms", shadow.getNextStartedActivityForResult().intent.getStringExtra("package"));
    server.stop();
  }
}
