package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.provider.MediaStore;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.objectstore.job.JobServiceTest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.BackupServer;

/** Snapshot history as SnapshotsDialog asks for it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryBackupRepositoryTest {
  @Test
  public void twoBackupRunsGiveTwoSnapshots() throws Exception {
    BackupServer server = JobServiceTest.loginWithAllTypes();
    JobServiceTest.fillPhone();
    JobServiceTest.runBackupJob();
    Thread.sleep(1100);
    JobServiceTest.media(KeepitApplication.getAppContext().getContentResolver(),
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/later.jpg", "image/jpeg");
    JobServiceTest.runBackupJob();

    String deviceId = AppPreferences.getInstance(KeepitApplication.getAppContext()).getDeviceId();
    List<HistoryBackupRepository.SnapshotRange> ranges = new ArrayList<>();
    HistoryBackupRepository.INSTANCE.fetchBackupPairs(deviceId).subscribe(ranges::add);
    AppTestSupport.idleUntil(() -> !ranges.isEmpty());
    HistoryBackupRepository.SnapshotRange range = ranges.get(0);
    assertNotEquals(range.getFirstSnapshot().getHash(), range.getLatestSnapshot().getHash());
    assertEquals(2L, range.getTimestamp());

    List<BackupRecord> history = new ArrayList<>();
    HistoryBackupRepository.INSTANCE.fetchHistory(range, deviceId).subscribe(history::addAll);
    AppTestSupport.idleUntil(() -> !history.isEmpty());
    // The dialog shows the latest itself, then the history before it.
    assertEquals(1, history.size());
    assertEquals(range.getFirstSnapshot().getHash(), history.get(0).getHash());
    server.stop();
  }
}
