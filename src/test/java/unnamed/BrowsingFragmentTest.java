/*
 * Tests browsing a device's latest backup in MainActivity against a BackupServer that holds files
 * a.jpg and c.jpg and folder trip with b.jpg. Public helpers open a device's root as the devices
 * list does, tap an entry by title and wait for a fragment that lists something, so other tests
 * reuse them. A folder's fragment is found by its title as tag, and its entries are read from the
 * BrowsingAdapter of its RecyclerView. The tests cover the order of the list, a sub-folder, the
 * grid toggle, breadcrumbs, sorting through a broadcast, and the choice of snapshot when a partial
 * and a complete backup share a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import com.aldedor.android.activity.MainActivity;
import com.aldedor.android.view.BreadcrumbLayout;
import com.aldedor.android.objectstore.sharing.SharingActivityTest;
import io.realm.Realm;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.BackupServer;

/** Browsing a device's backup in MainActivity: listing, sub-folders, grid or list, sorting. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingFragmentTest {

  /** Opens a device's root as a tap on it in the devices list does; returns the browsing fragment. */
  public static BrowsingFragment browse(MainActivity main, String deviceName) throws Exception {
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    // The device and its latest backup come from the server after login, so the test waits until
    // Realm holds both before opening.
    AppTestSupport.idleUntil(() -> {
      Device found = realm.where(Device.class).equalTo("name", deviceName).findFirst();
      return found != null && found.getBackupLatest() != null;
    });
    Device device = realm.where(Device.class).equalTo("name", deviceName).findFirst();
    // Opens root "/" at the latest backup's date; the resulting fragment is tagged with the device
    // name.
    main.onFolderSelected(device.getGuid(), device.getBackupLatest().getDate(), "/", deviceName);
    return shown(main, deviceName);
  }

  /** Taps the entry of that title as the list does; a folder's fragment is returned once it lists. */
  public static BrowsingFragment open(MainActivity main, BrowsingFragment in, String title) throws Exception {
    // Matches on title and clicks that item; a folder gives its fragment once listed, a file gives
    // null and no match fails.
    for (Object item : ((BrowsingAdapter) ((RecyclerView) in.getView().findViewById(R.id.rvBrowsing)).getAdapter()).items) {
      if (((MailItem) item).getTitle().equals(title)) {
        in.onItemClick(in.getView(), (MailItem) item);
        return ((MailItem) item).isFolder() ? shown(main, title) : null;
      }
    }
    throw new AssertionError("no " + title);
  }

  static BrowsingFragment shown(MainActivity main, String tag) throws Exception {
    // Waits for the fragment and for at least one title, so an empty folder would never satisfy
    // this wait.
    AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
        && !titles(main.getSupportFragmentManager().findFragmentByTag(tag)).isEmpty());
    return (BrowsingFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
  }

  static List<String> titles(androidx.fragment.app.Fragment fragment) {
    List<String> titles = new ArrayList<>();
    // A fragment whose view isn't created yet gives an empty list, so callers can poll before it
    // exists.
    if (fragment.getView() == null) return titles;
    BrowsingAdapter adapter = (BrowsingAdapter) ((RecyclerView) fragment.getView().findViewById(R.id.rvBrowsing)).getAdapter();
    for (Object item : adapter.items) titles.add(((MailItem) item).getTitle());
    return titles;
  }

  @Test
  public void listsFoldersAndFilesOpensSubFolderTogglesGridAndSorts() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    MainActivity main = FileStreamFragmentTest.openMainWithBackup(server);
    BrowsingFragment root = browse(main, "Shared Files");
    // Folder first, then files in name order.
    assertEquals(List.of("trip", "a.jpg", "c.jpg"), titles(root));

    BrowsingFragment sub = open(main, root, "trip");
    assertEquals(List.of("b.jpg"), titles(sub));

    RecyclerView list = sub.getView().findViewById(R.id.rvBrowsing);
    main.findViewById(R.id.ivViewType).performClick();
    // The view-type button switches the list to a grid with three columns.
    AppTestSupport.idleUntil(() -> ((GridLayoutManager) list.getLayoutManager()).getSpanCount() == 3);

    // A tap on the first crumb goes back to the root, and the strip keeps only its crumb.
    BreadcrumbLayout crumbs = main.findViewById(R.id.breadcrumbLayout);
    ((ViewGroup) crumbs.getChildAt(0)).getChildAt(0).performClick();
    // Tapping the first crumb returns to the root and leaves one crumb in the strip.
    assertEquals(1, crumbs.getCrumbCount());
    SortSettings sort = SortSettings.getInstance(main);
    sort.setSortField(1);
    sort.setReversed(true);
    // The new sort flags are stored in the preferences, and the broadcast makes the visible root
    // list re-sort.
    AppPreferences.getInstance(main).setSortType(sort.getFlags());
    LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.aldedor.android.receiver.SORTING_AND_FILTERING"));
    // With sort field 1 reversed the folder stays first and the two files swap.
    AppTestSupport.idleUntil(() -> titles(root).equals(List.of("trip", "c.jpg", "a.jpg")));
    SharingActivityTest.end(server);
  }

  @Test
  public void pagedBrowsingListsTheRootWhenPartialAndCompleteSnapshotsShareASecond() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    MainActivity main = FileStreamFragmentTest.openMainWithBackup(server);
    // setBSearchEnabled(true) puts browsing in the mode this test is about.
    AppPreferences.getInstance(main).setBSearchEnabled(true);
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    AppTestSupport.idleUntil(() -> realm.where(Device.class).equalTo("name", "Shared Files").findFirst().getBackupLatest() != null);
    // As a run with a partial and a complete snapshot in one second stores them: partial first.
    realm.executeTransaction(r -> {
      Device device = r.where(Device.class).equalTo("name", "Shared Files").findFirst();
      BackupRecord partial = device.getBackupLatest();
      BackupRecord complete = r.createObject(BackupRecord.class);
      complete.setDeviceId(partial.getDeviceId());
      complete.setDate(partial.getDate());
      complete.setHash(partial.getHash());
      complete.setType("c");
      partial.setHash("partial");
      partial.setType("p");
      device.addBackupLatest(complete);
    });
    // The root lists its entries only if browsing uses the complete record's hash, since "partial"
    // names no tree on the server.
    assertEquals(List.of("trip", "a.jpg", "c.jpg"), titles(browse(main, "Shared Files")));
    SharingActivityTest.end(server);
  }
}
