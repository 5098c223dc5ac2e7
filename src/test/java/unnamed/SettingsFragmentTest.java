/*
 * Drives the settings screen of MainActivity against a BackupServer from AppTestSupport. One
 * 5000-byte object is stored for a user, that user logs in, and the screen is checked for the
 * storage used. The test then goes through the hidden developer entry, the legal page, and the
 * calendar backup switch with the jobs it schedules and cancels. The main looper is idled after
 * each navigation so the posted fragment transactions run before views are looked up. Last,
 * another screen replaces settings and a backup-progress broadcast is sent, which must not crash
 * the app.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import com.aldedor.android.activity.DevSettingsActivity;
import com.aldedor.android.activity.MainActivity;
import com.aldedor.android.settings.LegalActivity;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.BackupServer;

/** Settings: storage used, backup toggles and their jobs, developer settings, legal pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
  @Test
  public void settingsShowStorageScheduleBackupsAndOpenDeveloperAndLegalPages() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    server.addUser("sue@example.org", "s3cret");
    byte[] object = new byte[5000];
    // The object is addressed by the hex SHA-256 of its bytes.
    String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(object));
    // ISO-8859-1 maps each byte to exactly one char, so the body sent is still 5000 units long and
    // matches the hash.
    AppTestSupport.call(server, "POST", "/object/" + hash, "sue@example.org", "s3cret", new String(object, "ISO-8859-1"));
    AppTestSupport.logIn("sue@example.org", "s3cret");
    AppPreferences prefs = AppPreferences.getInstance(KeepitApplication.getAppContext());
    AppConfigStore.Companion.get(KeepitApplication.getAppContext()).setWhatsNewShown(true);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    main.onClickNavDrawer(main.findViewById(R.id.ivSettings));
    // Runs the transaction posted by the drawer click so the settings views exist before
    // findViewById.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    TextView used = main.findViewById(R.id.usedStorage);
    // The expected text comes from the app's own FormatUtils, so the check follows its units and
    // locale; idleUntil polls because the usage figure arrives later than the screen.
    String expected = FormatUtils.formatFileSize(main, 5000L);
    AppTestSupport.idleUntil(() -> used.getText().toString().equals(expected));

    // Ten taps on the version text must start DevSettingsActivity, read back as the next started
    // activity.
    for (int i = 0; i < 10; i++) main.findViewById(R.id.versionText).performClick();
    assertEquals(DevSettingsActivity.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    main.findViewById(R.id.termsOfServiceItem).performClick();
    Intent legal = shadowOf(main).getNextStartedActivity();
    assertEquals(LegalActivity.class.getName(), legal.getComponent().getClassName());
    // The legal page is built from the very intent the click produced, and its WebView must load
    // that intent's url extra unchanged.
    LegalActivity page = Robolectric.buildActivity(LegalActivity.class, legal).setup().get();
    assertEquals(legal.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.wvLegal)).getLastLoadedUrl());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
    JobScheduler jobs = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    main.findViewById(R.id.backupSettingsItem).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    ((CompoundButton) main.findViewById(R.id.content_item_calendars_switch)).setChecked(true);
    // Turning the switch on saves the preference and has JOB_UPLOAD pending at once.
    assertEquals(true, prefs.isBackupCalendars());
    assertNotNull(jobs.getPendingJob(BackupAlarms.JOB_UPLOAD));
    // JOB_BACKUP is only polled for, since it is not yet scheduled when the switch returns.
    AppTestSupport.idleUntil(() -> jobs.getPendingJob(BackupAlarms.JOB_BACKUP) != null);
    ((CompoundButton) main.findViewById(R.id.content_item_calendars_switch)).setChecked(false);
    // Turning the switch off cancels the upload job; the backup job is not checked here.
    assertNull(jobs.getPendingJob(BackupAlarms.JOB_UPLOAD));

    // A backup's progress that arrives after another screen took the place of these settings
    // finds no view to update and leaves the app running.
    main.showImportFragment();
    // Lets the import screen replace settings before the progress broadcast is sent.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.aldedor.android.backup.receiver.BACKUP_PROGRESS_IMAGES"));
    // Delivers the broadcast; the test passes as long as handling it throws nothing.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // Stops the server so it does not outlive the test.
    server.stop();
  }
}
