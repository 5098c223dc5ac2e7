/*
 * Exercises the menu of a file-stream entry, and of a browsing entry, against a BackupServer.
 * Shared helpers find a laid-out row by title, tap a control in it, and pick an entry of the
 * ContextMenuDialog by label, asserting that it is offered and waiting until the dialog closes.
 * The tests cover a download through DownloadManager, opening a cached copy in another app through
 * a chooser, adding and removing a favourite both in Realm and on the server, a failed download,
 * and which entries browsing offers in list and in grid mode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.R;
import com.aldedor.android.activity.MainActivity;
import com.aldedor.android.objectstore.sharing.SharingActivityTest;
import io.realm.Realm;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import standin.BackupServer;

/** The file menu of a file-stream entry: download, open in another app, add to favourites. */
@RunWith(RobolectricTestRunner.class)
public class FileMenuDialogTest {

  /** The stream row of the entry with that title, once it is laid out. */
  public static View row(MainActivity main, String title) throws Exception {
    RecyclerView list = main.findViewById(R.id.rvFileStreamItems);
    // The row's position is the title's index in the stream, and the wait lets the RecyclerView
    // lay that position out before the row is read.
    int position = FileStreamFragmentTest.titles(main).indexOf(title);
    AppTestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** Taps the control of the stream entry with that title, as the user does. */
  static void tap(MainActivity main, String title, int control) throws Exception {
    row(main, title).findViewById(control).performClick();
  }

  /** Opens the menu of an entry and taps the entry with that label, which it must offer. */
  static void menu(MainActivity main, String title, int label) throws Exception {
    // The ivContext control of the row opens the file menu.
    tap(main, title, R.id.ivContext);
    choose(main, label);
  }

  /** Taps the entry with that label, which it must offer, in the file menu that the host shows; returns the labels. */
  public static List<String> choose(AppCompatActivity host, int label) throws Exception {
    FragmentManager fm = host.getSupportFragmentManager();
    // The menu dialog is shown asynchronously, so it is awaited by tag before its items are read.
    AppTestSupport.idleUntil(() -> fm.findFragmentByTag(ContextMenuDialog.TAG) instanceof ContextMenuDialog);
    ContextMenuDialog dialog = (ContextMenuDialog) fm.findFragmentByTag(ContextMenuDialog.TAG);
    List<String> labels = new ArrayList<>();
    for (ActionItem item : dialog.items) labels.add(item.label);
    // Fails with all offered labels in the message when the wanted one is missing; the click then
    // uses that label's index in the list.
    assertTrue(labels.toString(), labels.contains(host.getString(label)));
    ((ListView) dialog.getView().findViewById(R.id.listView)).performItemClick(null, labels.indexOf(host.getString(label)), 0);
    // Waiting for the dialog to close means the chosen action has been started before the caller
    // goes on.
    AppTestSupport.idleUntil(() -> fm.findFragmentByTag(ContextMenuDialog.TAG) == null);
    return labels;
  }

  @Test
  public void downloadsOpensInAnotherAppAndAddsToFavourites() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    MainActivity main = FileStreamFragmentTest.openStreamWithBackup(server);

    menu(main, "c.jpg", R.string.file_context_download);
    ShadowDownloadManager downloads = shadowOf(main.getSystemService(DownloadManager.class));
    // Exactly one download request is queued.
    assertEquals(1, downloads.getRequestCount());
    String url = shadowOf(downloads.getRequest(0)).getUri().toString();
    // The path is the request URI minus the server's base URL, and the server answers 200 to it
    // even with unrelated credentials.
    assertEquals("200", AppTestSupport.call(server, "GET", url.substring(server.url().length()), "x", "y", null)[0]);

    // Drains activities already started, so the next one checked comes from this tap.
    while (shadowOf(main).getNextStartedActivity() != null) {}
    tap(main, "c.jpg", R.id.ivOpenIn);
    AppTestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
    // Opening in another app starts a chooser that wraps an ACTION_VIEW intent, after the file is
    // downloaded into the cache directory under its title.
    Intent chooser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    File file = new File(main.getCacheDir(), "c.jpg");
    assertEquals("jpeg bytes of c.jpg", new String(Files.readAllBytes(file.toPath())));

    menu(main, "c.jpg", R.string.file_context_favorite_add);
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    // The favourite is saved in Realm by its path; its label is the server's id, which the DELETE
    // below uses and which answers 200.
    AppTestSupport.idleUntil(() -> realm.where(Favourite.class).equalTo("path", "/c.jpg").findFirst() != null);
    Favourite favourite = realm.where(Favourite.class).findFirst();
    assertEquals("200", AppTestSupport.call(server, "DELETE", "/favourites/" + favourite.getLabel(), "ann@example.org", "s3cret", null)[0]);
    SharingActivityTest.end(server);
  }

  @Test
  public void aFavouriteIsOfferedForRemovalAfterAReloadAndAFailedDownloadOpensNothing() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    MainActivity main = FileStreamFragmentTest.openStreamWithBackup(server);
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());

    menu(main, "a.jpg", R.string.file_context_favorite_add);
    AppTestSupport.idleUntil(() -> realm.where(Favourite.class).count() == 1);
    // The label is kept to prove later that the server no longer has this favourite.
    String id = realm.where(Favourite.class).findFirst().getLabel();
    ((FileStreamFragment) main.getSupportFragmentManager().findFragmentByTag(FileStreamFragment.TAG)).onRefresh();
    AppTestSupport.idleUntil(() -> !((SwipeRefreshLayout) main.findViewById(R.id.refreshFileStream)).isRefreshing());
    // The reloaded entry learns that it is a favourite when its row is laid out.
    BrowsingAdapter adapter = (BrowsingAdapter) ((RecyclerView) main.findViewById(R.id.rvFileStreamItems)).getAdapter();
    // After the refresh, the favourite flag is set only once the row is laid out, so the remove
    // entry is offered only after this wait.
    AppTestSupport.idleUntil(() -> ((MailItem) adapter.items.get(FileStreamFragmentTest.titles(main).indexOf("a.jpg"))).isFavorite());
    menu(main, "a.jpg", R.string.file_context_favorite_remove);
    AppTestSupport.idleUntil(() -> realm.where(Favourite.class).count() == 0);
    // Removal deleted the favourite on the server too, so a second DELETE answers 404.
    assertEquals("404", AppTestSupport.call(server, "DELETE", "/favourites/" + id, "ann@example.org", "s3cret", null)[0]);

    // With the server stopped, opening c.jpg fails: an error toast, no activity started and no
    // progress dialog left showing.
    server.stop();
    while (shadowOf(main).getNextStartedActivity() != null) {}
    tap(main, "c.jpg", R.id.ivOpenIn);
    AppTestSupport.idleUntil(() -> "Download error".equals(ShadowToast.getTextOfLatestToast()));
    assertNull(shadowOf(main).getNextStartedActivity());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    SharingActivityTest.end(server);
  }

  @Test
  public void inBrowsingTheMenuOffersOpenInListModeOnlyAndOpensTheStoredFile() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    MainActivity main = FileStreamFragmentTest.openMainWithBackup(server);
    BrowsingFragment root = BrowsingFragmentTest.browse(main, "Shared Files");
    RecyclerView list = root.getView().findViewById(R.id.rvBrowsing);
    // Position 2 of the root list is c.jpg, after trip and a.jpg.
    AppTestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(2) != null);
    list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ibContext).performClick();
    while (shadowOf(main).getNextStartedActivity() != null) {}
    choose(main, R.string.file_context_open_in);
    AppTestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
    // Open in works from browsing as well, through a chooser and a cached copy of the file.
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    assertEquals("jpeg bytes of c.jpg", new String(Files.readAllBytes(new File(main.getCacheDir(), "c.jpg").toPath())));

    main.findViewById(R.id.ivViewType).performClick();
    // Waits for the grid to replace the list and lay out position 2 again before its menu control
    // is tapped.
    AppTestSupport.idleUntil(() -> list.getLayoutManager() instanceof GridLayoutManager
        && ((GridLayoutManager) list.getLayoutManager()).getSpanCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
    list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ivContext).performClick();
    // In grid mode the menu offers only the download entry.
    assertEquals(List.of(main.getString(R.string.file_context_download)), choose(main, R.string.file_context_download));
    SharingActivityTest.end(server);
  }
}
