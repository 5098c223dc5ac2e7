/*
 * Checks snapshot history in two ways: through HistoryBackupRepository after two backup runs of
 * one phone, and through SnapshotsDialog on the restore screen for a device that was never backed
 * up. The first test takes the SnapshotRange that fetchBackupPairs emits for the phone's device
 * id, then the records fetchHistory gives for that range. The second registers a bare device with
 * a direct server call, logs in, selects that device on the restore screen and opens the dialog
 * from the snapshot selector.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.provider.MediaStore;
import android.view.View;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import com.aldedor.android.activity.MainActivity;
import io.realm.Realm;
import com.aldedor.android.objectstore.job.JobServiceTest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.BackupServer;

/** Snapshot history as SnapshotsDialog asks for it, and the dialog on the restore screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryBackupRepositoryTest {
  @Test
  public void twoBackupRunsGiveTwoSnapshots() throws Exception {
    BackupServer server = JobServiceTest.loginWithAllTypes();
    JobServiceTest.fillPhone();
    JobServiceTest.runBackupJob();
    // More than a second passes, and a new photo is added, between the two runs, so the second run
    // has new content and a later second to record.
    Thread.sleep(1100);
    JobServiceTest.media(KeepitApplication.getAppContext().getContentResolver(),
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/later.jpg", "image/jpeg");
    JobServiceTest.runBackupJob();

    String deviceId = AppPreferences.getInstance(KeepitApplication.getAppContext()).getDeviceId();
    List<HistoryBackupRepository.SnapshotRange> ranges = new ArrayList<>();
    // The subscriber only collects emissions; idleUntil waits for the first one before the range
    // is read.
    HistoryBackupRepository.INSTANCE.fetchBackupPairs(deviceId).subscribe(ranges::add);
    AppTestSupport.idleUntil(() -> !ranges.isEmpty());
    HistoryBackupRepository.SnapshotRange range = ranges.get(0);
    // Two runs give a range whose first and latest hashes differ and whose count is 2.
    assertNotEquals(range.getFirstSnapshot().getHash(), range.getLatestSnapshot().getHash());
    assertEquals(2L, range.getSnapshotCount());

    List<BackupRecord> history = new ArrayList<>();
    HistoryBackupRepository.INSTANCE.fetchHistory(range, deviceId).subscribe(history::addAll);
    AppTestSupport.idleUntil(() -> !history.isEmpty());
    // The dialog shows the latest itself, then the history before it.
    assertEquals(1, history.size());
    // With two snapshots, the one history record is the first snapshot, since the latest is left
    // out.
    assertEquals(range.getFirstSnapshot().getHash(), history.get(0).getHash());
    server.stop();
  }

  @Test
  public void aPhoneWithoutBackupsOffersNoMoreSnapshots() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    String uid = server.addUser("lee@example.org", "s3cret");
    // The device is created by a direct POST to the user's devices, so the account holds a device
    // that no backup run has written to.
    AppTestSupport.call(server, "POST", "/users/" + uid + "/devices", "lee@example.org", "s3cret",
        "<pc><name>Old phone</name><type>android</type></pc>");
    AppTestSupport.logIn("lee@example.org", "s3cret");
    AppConfigStore.Companion.get(KeepitApplication.getAppContext()).setWhatsNewShown(true);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    AppTestSupport.idleUntil(() -> realm.where(Device.class).equalTo("name", "Old phone").findFirst() != null);
    main.showImportFragment();
    AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(RestoreImportFragment.Companion.getTag()) != null);
    ((RestoreImportFragment) main.getSupportFragmentManager().findFragmentByTag(RestoreImportFragment.Companion.getTag()))
        .onDeviceSelected(realm.copyFromRealm(realm.where(Device.class).equalTo("name", "Old phone").findFirst()));
    main.findViewById(R.id.snapshotSelector).performClick();
    // The dialog is looked up by the empty tag it was shown with; the check below runs once its
    // progress bar is gone.
    AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("") instanceof SnapshotsDialog
        && ((SnapshotsDialog) main.getSupportFragmentManager().findFragmentByTag("")).getView()
            .findViewById(R.id.progressBar).getVisibility() == View.GONE);
    // No snapshot is listed, so load-more, which pages on from the last one, is not offered.
    assertEquals(View.GONE, ((SnapshotsDialog) main.getSupportFragmentManager().findFragmentByTag(""))
        .getView().findViewById(R.id.btLoadMore).getVisibility());
    server.stop();
  }
}
