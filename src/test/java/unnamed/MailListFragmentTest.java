/*
 * Backs up one shared image, opens MainActivity, and follows the mailbox from the messages icon to
 * a listed message and its body. The list is polled until its adapter holds one entry, whose
 * description is "Backup completed"; a click on that row loads the message into a WebView, whose
 * shadow records the last data loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.R;
import com.aldedor.android.activity.MainActivity;
import com.aldedor.android.objectstore.sharing.SharingActivityTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.BackupServer;

/** The mailbox: the server's message after a complete backup is listed and opened. */
@RunWith(RobolectricTestRunner.class)
public class MailListFragmentTest {
  @Test
  public void backupCompletedMessageIsListedAndOpened() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    SharingActivityTest.logInWithDrives(server);
    SharingActivityTest.shareImage("a.jpg");
    MainActivity main = FileStreamFragmentTest.openMain();

    main.findViewById(R.id.ivMessages).performClick();
    AppTestSupport.idleUntil(() -> main.findViewById(R.id.lvMails) != null
        && ((ListView) main.findViewById(R.id.lvMails)).getAdapter().getCount() == 1);
    ListView list = main.findViewById(R.id.lvMails);
    assertEquals("Backup completed", ((ShareItemInfo) list.getAdapter().getItem(0)).getDescription());

    // performItemClick needs a row view, so one is built from the adapter for position 0 and
    // passed with id 0.
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    AppTestSupport.idleUntil(() -> main.findViewById(R.id.wvContent) != null
        && shadowOf((WebView) main.findViewById(R.id.wvContent)).getLastLoadData() != null);
    String body = shadowOf((WebView) main.findViewById(R.id.wvContent)).getLastLoadData().data;
    assertTrue(body, body.contains("The backup of Shared Files"));
    SharingActivityTest.end(server);
  }
}
