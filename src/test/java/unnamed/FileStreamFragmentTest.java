/*
 * Drives the main screen under Robolectric against a local BackupServer: an account with drives,
 * three uploaded images, then the file stream list and its search menu item. openMainWithBackup
 * builds the server state, openMain starts MainActivity and waits for the drive to reach the local
 * Realm, and titles reads the rows the stream's adapter holds. The test checks that a search
 * intent narrows the list, that a saved sort orders the hits, and that the account's search
 * feature switched off on the server hides the search item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import com.aldedor.android.activity.MainActivity;
import com.aldedor.android.objectstore.sharing.SharingActivityTest;
import io.realm.Realm;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.BackupServer;

/** The file stream of every backed-up file, and search, offered only while the account's search feature is on. */
@RunWith(RobolectricTestRunner.class)
public class FileStreamFragmentTest {

  /** Logs in, backs up a.jpg and c.jpg, then trip/b.jpg into "Shared Files", and opens MainActivity with its devices loaded. */
  public static MainActivity openMainWithBackup(BackupServer server, String... features) throws Exception {
    SharingActivityTest.logInWithDrives(server, features);
    SharingActivityTest.shareImage("a.jpg");
    String drive = SharingActivityTest.sharedFiles();
    // latest(drive) is read again before each upload, so each upload is given the hash current
    // after the one before it.
    SharingActivityTest.upload(drive, SharingActivityTest.latest(drive).getHash(), "", "c.jpg", "jpeg bytes of c.jpg");
    SharingActivityTest.upload(drive, SharingActivityTest.latest(drive).getHash(), "trip", "b.jpg", "jpeg bytes of b.jpg");
    return openMain();
  }

  /** As openMainWithBackup, then opens the file stream from the drawer and waits for its three files. */
  public static MainActivity openStreamWithBackup(BackupServer server, String... features) throws Exception {
    MainActivity main = openMainWithBackup(server, features);
    main.findViewById(R.id.llFileStream).performClick();
    // The stream also lists files from subfolders, so three titles means a.jpg, c.jpg and trip's
    // b.jpg are all shown.
    AppTestSupport.idleUntil(() -> titles(main).size() == 3);
    return main;
  }

  /** Starts MainActivity and waits for its devices list to hold "Shared Files". */
  public static MainActivity openMain() throws Exception {
    AppConfigStore.Companion.get(KeepitApplication.getAppContext()).setWhatsNewShown(true);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    AppTestSupport.idleUntil(() -> realm.where(Device.class).equalTo("name", "Shared Files").findFirst() != null);
    return main;
  }

  /**
   * Returns an empty list while the stream's RecyclerView is not on screen, so it can be polled
   * from idleUntil before the fragment has opened.
   */
  public static List<String> titles(MainActivity main) {
    List<String> titles = new ArrayList<>();
    RecyclerView list = main.findViewById(R.id.rvFileStreamItems);
    if (list != null) for (Object item : ((BrowsingAdapter) list.getAdapter()).items) titles.add(((MailItem) item).getTitle());
    return titles;
  }

  @Test
  public void streamListsFilesAndSearchFollowsTheAccountFeature() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    AppPreferences.getInstance(KeepitApplication.getAppContext()).setBSearchEnabled(true);
    MainActivity main = openStreamWithBackup(server, "search");
    AppTestSupport.idleUntil(() -> shadowOf(main).getOptionsMenu() != null
        && shadowOf(main).getOptionsMenu().findItem(R.id.searchView).isVisible());

    // A second MainActivity is built from an ACTION_SEARCH intent; only the name matching the
    // query b.jpg is expected.
    Intent search = new Intent(main, MainActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "b.jpg");
    MainActivity searching = Robolectric.buildActivity(MainActivity.class, search).setup().get();
    AppTestSupport.idleUntil(() -> titles(searching).equals(List.of("b.jpg")));
    // A name sort reversed while browsing orders the hits by name, last first.
    AppPreferences.getInstance(main).setSortType(1 << 1 | 1 << 15);
    // The same intent is reused with its query replaced; .jpg matches all three files, so this
    // check tests only their order.
    search.putExtra(SearchManager.QUERY, ".jpg");
    MainActivity reversed = Robolectric.buildActivity(MainActivity.class, search).setup().get();
    AppTestSupport.idleUntil(() -> titles(reversed).equals(List.of("c.jpg", "b.jpg", "a.jpg")));

    // The feature changes on the server only; a new MainActivity reloads the account's resources,
    // and the wait lasts until the network manager's copy reports searchEnabled false.
    server.setFeature("ann@example.org", "search", false);
    MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
    AppTestSupport.idleUntil(() -> !KeepitApplication.getInstance().getNetworkManager().getResources().searchEnabled);
    // The menu is rebuilt and the looper run, so the visibility read below comes from a menu
    // prepared after the change.
    off.supportInvalidateOptionsMenu();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertFalse(shadowOf(off).getOptionsMenu().findItem(R.id.searchView).isVisible());
    SharingActivityTest.end(server);
  }
}
