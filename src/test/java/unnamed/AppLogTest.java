/*
 * Checks that log records reach the server tagged with this device and account, and that records
 * which can't be delivered are kept in Realm. A debug record alone isn't sent, while an info
 * record is sent at once. A warning made while the API address is unreachable, and a record for a
 * device id the server doesn't know, both wait in Realm as LogRecord rows. The next backup job run
 * sends them, and afterwards no row is left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.aldedor.android.AppTestSupport;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.objectstore.job.JobServiceTest;
import io.realm.Realm;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.BackupServer;

/** Log records sent to the server, and those kept while it can't be reached and sent later. */
@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
  @Test
  public void logRecordsReachTheServerAndUnsentOnesAreUploadedLater() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    String uid = server.addUser("liv@example.org", "s3cret");
    AppTestSupport.logIn("liv@example.org", "s3cret");
    AppPreferences prefs = AppPreferences.getInstance(KeepitApplication.getAppContext());
    // The registration result is ignored; the wait below on the stored device id shows when it is
    // done, and each record carries that id.
    KeepitApplication.getInstance().getNetworkManager().registerDevice(new NoOpCallback());
    AppTestSupport.idleUntil(() -> prefs.getDeviceId() != null);

    AppLog.INSTANCE.debug("not sent without additional logs");
    AppLog.INSTANCE.info("backup started");
    // Only the info record arrives: the debug one before it is held back, so exactly one record is
    // on the server.
    AppTestSupport.idleUntil(() -> server.logRecords.size() == 1);
    Map<String, String> record = server.logRecords.get(0);
    assertEquals("backup started", record.get("text"));
    assertEquals("info", record.get("severity"));
    assertEquals(prefs.getDeviceId(), record.get("device"));
    assertEquals(uid, record.get("account"));

    String url = prefs.getApiUrl();
    // Points the API at an address that can't be reached, so the warning can't be sent; the real
    // URL is restored straight after.
    prefs.setApiUrl("https://127.0.0.1:1");
    AppLog.INSTANCE.warn("server away");
    prefs.setApiUrl(url);
    // A record of a device the server doesn't know is kept too, and dropped when the server refuses it again.
    AppLog.INSTANCE.logInfo("unknown device", "f00", KeepitApplication.getAppContext());
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    // Both undelivered records, the warning and the unknown-device one, are waiting as LogRecord
    // rows.
    AppTestSupport.idleUntil(() -> realm.where(LogRecord.class).count() == 2);
    // The next backup run sends them.
    prefs.setBackupPhotos(true);
    JobServiceTest.emptyPhone();
    // Photos are switched on and the phone emptied, so this backup run only has the kept records
    // to send.
    JobServiceTest.runBackupJob();
    // The warning arrives exactly once, and no row is left, so the record the server refused again
    // was dropped.
    assertEquals(1, server.logRecords.stream().filter(sent -> sent.get("text").equals("server away")).count());
    assertEquals(0, realm.where(LogRecord.class).count());
    realm.close();
    server.stop();
  }

  /**
   * Ignores both outcomes, since the test watches the stored device id instead.
   */
  private static class NoOpCallback implements ResponseCallback<Object> {
    @Override public void onResponse(Object response) {}
    @Override public void onError(com.android.volley.VolleyError error) {}
  }
}
