/*
 * Drives the main screen under Robolectric against a local backup server. The helpers log a user
 * in, start MainActivity with the what's-new prompt already marked shown, lay out the filter and
 * sort RecyclerView at a fixed size, and tap or click its rows by adapter position. The tests
 * check two things. Drawer entries swap the shown fragment without growing the back stack. The
 * filter and sort list expands and collapses, and writes each choice into AppPreferences. Every
 * acting helper idles the main looper, because fragment transactions and adapter updates are
 * posted rather than run at once.
 */
package com.aldedor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.R;
import com.aldedor.android.fragment.DevicesFragment;
import io.realm.Realm;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.BackupServer;
import unnamed.AppConfigStore;
import unnamed.AppPreferences;
import unnamed.BrowsingFragmentTest;
import unnamed.FileStreamFragmentTest;
import unnamed.KeepitBaseApplication;
import unnamed.MailListFragment;
import unnamed.PublicLinksFragment;
import unnamed.SettingsFragment;
import unnamed.Share;

/** The main screen: the drawer's entries, and its filter and sort list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** A logged-in session, made by the app's own login against the server. */
  static void logIn(BackupServer server) throws Exception {
    // The account must exist on the server first, since the login that follows goes through it.
    server.addUser("ann@example.org", "s3cret");
    AppTestSupport.logIn("ann@example.org", "s3cret");
  }

  static MainActivity start(BackupServer server) throws Exception {
    logIn(server);
    // Marking what's-new as shown stops that dialog from being added on setup, where it would sit
    // over the drawer.
    AppConfigStore.Companion.get(RuntimeEnvironment.getApplication()).setWhatsNewShown(true);
    // setup() takes the activity through create, start and resume, so its views and first fragment
    // exist on return.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static void layout(RecyclerView rv) {
    // Idling first applies pending adapter changes. Measuring and laying out at a fixed 600x3000
    // gives the list a real size, so every row, up to nine here, gets a view holder.
    shadowOf(Looper.getMainLooper()).idle();
    rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
    rv.layout(0, 0, 600, 3000);
  }

  static String text(RecyclerView rv, int position, int id) {
    // findViewHolderForAdapterPosition returns null for a row that is not laid out, and this line
    // then throws, so layout must run before it.
    return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
  }

  /**
   * Sends a real down/up pair through the list instead of performClick. This way whatever watches
   * touches on the list sees the gesture.
   */
  private static void tap(RecyclerView rv, int position) {
    View row = rv.findViewHolderForAdapterPosition(position).itemView;
    // Ten pixels inside the row's top-left corner keeps the touch within that row.
    float x = row.getLeft() + 10, y = row.getTop() + 10;
    long now = SystemClock.uptimeMillis();
    rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    // The up event comes 50 ms after the down, well inside the long-press timeout, so the pair
    // counts as a tap.
    rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    layout(rv);
  }

  private static void click(RecyclerView rv, int position, int id) {
    // Clicks a child view of the row by id, unlike tap, which touches the whole row, then re-lays
    // the list so the next lookup sees the new rows.
    rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    layout(rv);
  }

  private static Fragment shown(MainActivity main, String tag) {
    // The idle commits any pending transaction first. The lookup returns null when no fragment has
    // that tag.
    shadowOf(Looper.getMainLooper()).idle();
    return main.getSupportFragmentManager().findFragmentByTag(tag);
  }

  @Test
  public void theDrawerEntriesOpenTheirScreens() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    MainActivity main = start(server);
    // The screen opens on the devices list, with the title to match.
    assertTrue(shown(main, DevicesFragment.Companion.getTag()) instanceof DevicesFragment);
    assertEquals(main.getString(R.string.home_devices_title), ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());

    main.findViewById(R.id.llPublicLinks).performClick();
    assertTrue(shown(main, PublicLinksFragment.Companion.getCanonicalName()) instanceof PublicLinksFragment);
    main.findViewById(R.id.ivMessages).performClick();
    assertTrue(shown(main, MailListFragment.TAG) instanceof MailListFragment);
    main.findViewById(R.id.ivSettings).performClick();
    assertTrue(shown(main, SettingsFragment.Companion.getTag()) instanceof SettingsFragment);
    main.findViewById(R.id.llDevices).performClick();
    // Going back to devices shows the existing fragment instead of pushing a new one.
    assertTrue(shown(main, DevicesFragment.Companion.getTag()).isVisible());
    // With an empty back stack, the back press that follows finishes the activity rather than
    // popping a screen.
    assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    main.onBackPressed();
    assertTrue(main.isFinishing());
    server.stop();
  }

  @Test
  public void theDrawerListExpandsItsSectionsAndSavesFilterAndSort() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    // Opens the main screen with a backup already on the server, so the browsing screen has
    // content.
    MainActivity main = FileStreamFragmentTest.openMainWithBackup(server);
    AppPreferences prefs = AppPreferences.getInstance(main);
    RecyclerView rv = main.findViewById(R.id.rvSortingAndFiltering);
    layout(rv);
    // After the tap, the collapsed list has four rows: filter title, current filter, sort title,
    // current sort.
    tap(rv, 0);
    assertEquals(4, rv.getAdapter().getItemCount());
    // The list takes taps while a folder is browsed.
    BrowsingFragmentTest.browse(main, "Shared Files");
    // Browsing swaps the screen, so the list is laid out again before its rows are read.
    layout(rv);
    assertEquals(4, rv.getAdapter().getItemCount());
    assertEquals("All", text(rv, 1, R.id.item_filter_name));
    assertEquals("Name", text(rv, 3, R.id.item_filter_name));

    // Expanding the filter title gives nine rows, which leaves six filter options at positions 1
    // to 6.
    click(rv, 0, R.id.cvFilterTitle);
    assertEquals(9, rv.getAdapter().getItemCount());
    assertEquals("Documents", text(rv, 6, R.id.item_filter_name));
    click(rv, 2, R.id.cvFilterItem);
    click(rv, 4, R.id.cvFilterItem);
    // Rows 2 and 4 add bits 2 and 8 to the saved set.
    assertEquals(2 | 8, prefs.getFilterType());
    click(rv, 1, R.id.cvFilterItem);
    // Row 1, "All", replaces the whole set with 1.
    assertEquals(1, prefs.getFilterType());
    click(rv, 2, R.id.cvFilterItem);
    click(rv, 4, R.id.cvFilterItem);
    click(rv, 0, R.id.cvFilterTitle);
    assertEquals(4, rv.getAdapter().getItemCount());
    // Two filters picked again, the collapsed filter row shows the multiple-selection text instead
    // of one name.
    assertEquals(main.getString(R.string.filtering_multiple_selection), text(rv, 1, R.id.item_filter_name));

    // In the collapsed list, row 3 is the current sort. Clicking it opens three sort options at
    // rows 3 to 5, six rows in all.
    click(rv, 3, R.id.cvFilterItem);
    assertEquals(6, rv.getAdapter().getItemCount());
    click(rv, 5, R.id.cvFilterItem);
    assertEquals(1 << 2, prefs.getSortType());
    click(rv, 5, R.id.cvFilterItem);
    // A second click on the chosen sort row keeps bit 2 and adds bit 15.
    assertEquals(1 << 2 | 1 << 15, prefs.getSortType());
    click(rv, 2, R.id.cvFilterTitle);
    assertEquals(4, rv.getAdapter().getItemCount());
    assertEquals("Size", text(rv, 3, R.id.item_filter_name));

    // One filter left: its collapsed row keeps the id it has in the expanded list.
    click(rv, 0, R.id.cvFilterTitle);
    // Row 4 is the option for bit 8. After row 2 is unchecked, it is the only filter left.
    long kept = rv.getAdapter().getItemId(4);
    click(rv, 2, R.id.cvFilterItem);
    click(rv, 0, R.id.cvFilterTitle);
    assertEquals(kept, rv.getAdapter().getItemId(1));

    // Expands the filter section before leaving, so the later check shows the list back to
    // collapsed.
    click(rv, 0, R.id.cvFilterTitle);
    main.findViewById(R.id.llPublicLinks).performClick();
    shown(main, PublicLinksFragment.Companion.getCanonicalName());
    // The listed link is joined to its file on the store's background thread, before the server goes.
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    AppTestSupport.idleUntil(() -> realm.where(Share.class).isNotNull("item").count() == 1);
    layout(rv);
    // After the switch to public links, the saved filter and sort read 1 and 1 << 1 again, and the
    // list shows All and Name collapsed.
    assertEquals(1, prefs.getFilterType());
    assertEquals(1 << 1, prefs.getSortType());
    assertEquals(4, rv.getAdapter().getItemCount());
    assertEquals("All", text(rv, 1, R.id.item_filter_name));
    assertEquals("Name", text(rv, 3, R.id.item_filter_name));
    server.stop();
  }
}
