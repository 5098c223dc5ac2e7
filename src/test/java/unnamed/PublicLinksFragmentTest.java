/*
 * Tests the public links list against the server: links from the first backup and from later
 * direct POSTs to /share are listed, opened, given a password, deleted, and kept when deletion is
 * refused. The helpers read the list's bound rows, find a row by title, wait until the stored
 * Shared Files device has its latest backup, and run the main looper one task at a time. shares
 * fetches the account's links as raw XML from the server, which each test matches after a change,
 * while rows checks what the screen shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.R;
import com.aldedor.android.activity.MainActivity;
import com.aldedor.android.objectstore.sharing.SharingActivityTest;
import io.realm.Realm;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.BackupServer;

/** The account's public links: listed from the server, opened, given a password, deleted. */
@RunWith(RobolectricTestRunner.class)
public class PublicLinksFragmentTest {

  /** The rows the list shows: title, then "lock" for a protected link. */
  static List<String> rows(MainActivity main) {
    List<String> rows = new ArrayList<>();
    RecyclerView list = main.findViewById(R.id.recyclerView);
    if (list == null) return rows;
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
      // findViewHolderForAdapterPosition gives null for a position not laid out, so the list stops
      // at the first such row and holds only the bound rows before it.
      if (row == null) return rows;
      String title = ((TextView) row.itemView.findViewById(R.id.tvTitle)).getText().toString();
      rows.add(row.itemView.findViewById(R.id.ivLock).getVisibility() == View.VISIBLE ? title + " lock" : title);
    }
    return rows;
  }

  static View row(MainActivity main, String title) {
    RecyclerView list = main.findViewById(R.id.recyclerView);
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      // Unlike rows, the holder is used without a null check, so every row up to the match must be
      // laid out; a title not found throws AssertionError.
      View row = list.findViewHolderForAdapterPosition(i).itemView;
      if (((TextView) row.findViewById(R.id.tvTitle)).getText().toString().equals(title)) return row;
    }
    throw new AssertionError("no row " + title);
  }

  /** The "Shared Files" drive, once the stored device knows its latest backup, where links without a snapshot are found. */
  static String drive(Realm realm) throws Exception {
    String guid = realm.where(Device.class).equalTo("name", "Shared Files").findFirst().getGuid();
    // The server's latest hash is read first; the wait then lasts until the local Device reports
    // that same hash as its latest backup.
    String latest = SharingActivityTest.latest(guid).getHash();
    AppTestSupport.idleUntil(() -> {
      Device device = realm.where(Device.class).equalTo("guid", guid).findFirst();
      return device.getBackupLatest() != null && latest.equals(device.getBackupLatest().getHash());
    });
    return guid;
  }

  /** After the backup's first link, another client of the account links the path a second later; the list is opened. */
  static void listWithLink(MainActivity main, BackupServer server, Realm realm, String path, String password) throws Exception {
    String drive = drive(realm);
    Thread.sleep(1100); // a later second than the first link's, which the list sorts by
    // The share XML has an empty expires element; password is spliced in as raw XML after the
    // device element, so an empty string adds nothing.
    AppTestSupport.call(server, "POST", "/share", "ann@example.org", "s3cret", "<share><path>" + path
        + "</path><expires></expires><device>" + drive + "</device>" + password + "</share>");
    main.findViewById(R.id.llPublicLinks).performClick();
  }

  /** Runs the main looper's next task, or waits a little for one. */
  static void step() throws InterruptedException {
    // Runs at most one queued main-looper task per call, or sleeps 100 ms when none is queued, so
    // a caller's loop can act between tasks.
    if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(100); else shadowOf(Looper.getMainLooper()).runOneTask();
  }

  static String shares(BackupServer server) throws Exception {
    // Element 1 of the array that call returns is the response text the tests match.
    return AppTestSupport.call(server, "GET", "/share", "ann@example.org", "s3cret", null)[1];
  }

  @Test
  public void linksAreListedOpenedProtectedAndDeleted() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    MainActivity main = FileStreamFragmentTest.openMainWithBackup(server, "sharepassword");
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    String drive = drive(realm);
    Thread.sleep(1100); // a later second than the first link's, which the list sorts by
    AppTestSupport.call(server, "POST", "/share", "ann@example.org", "s3cret",
        "<share><path>/trip/</path><expires></expires><device>" + drive + "</device></share>");

    main.findViewById(R.id.llPublicLinks).performClick();
    // While the new link waits for its folder answer, which the main looper delivers, to be joined
    // to its file, another thread's write to the store goes through.
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end
        && (realm.where(Share.class).count() < 2 || realm.where(Share.class).isNull("item").count() > 0); ) {
      // The loop ends once the store holds both Share rows and none lacks its item, or after 20
      // seconds; each pass runs one looper task, then a writer thread.
      step();
      // The writer opens its own Realm and commits an empty transaction; if it is still alive
      // after two seconds, the assertion fails.
      Thread writer = new Thread(() -> {
        try (Realm other = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
          other.executeTransaction(r -> { });
        }
      });
      writer.start();
      writer.join(2000);
      assertFalse(writer.isAlive());
    }
    // trip comes first because its link was made a second after a.jpg's.
    AppTestSupport.idleUntil(() -> rows(main).equals(List.of("trip", "a.jpg"))
        && realm.where(Share.class).isNull("item").count() == 0);

    row(main, "a.jpg").performClick();
    // The click only records an intent, so the preview activity is started by hand from it and its
    // toolbar title is checked.
    Intent preview = shadowOf(main).getNextStartedActivity();
    assertEquals("com.aldedor.android.activity.ACTION_PREVIEW_FROM_PUBLICLINKS", preview.getAction());
    assertEquals(realm.where(Share.class).equalTo("title", "a.jpg").findFirst().getGuid(), preview.getStringExtra("guid"));
    com.aldedor.android.preview.PreviewActivity opened =
        org.robolectric.Robolectric.buildActivity(com.aldedor.android.preview.PreviewActivity.class, preview).setup().get();
    assertEquals("a.jpg", ((TextView) opened.findViewById(R.id.toolbar_title)).getText().toString());

    row(main, "trip").performClick();
    // A folder link opens the browsing fragment on that folder, which lists b.jpg alone; popping
    // the back stack returns to the links list.
    assertEquals(List.of("b.jpg"), BrowsingFragmentTest.titles(BrowsingFragmentTest.shown(main, "trip")));
    main.getSupportFragmentManager().popBackStackImmediate();
    AppTestSupport.idleUntil(() -> rows(main).equals(List.of("trip", "a.jpg")));

    row(main, "a.jpg").findViewById(R.id.ivContext).performClick();
    ShareLinkDialogTest.tap(ShareLinkDialogTest.shown(main, PublicLinkContextDialog.CONTEXT_TAG), R.string.file_context_edit_public_link);
    ShareLinkDialog edit = (ShareLinkDialog) ShareLinkDialogTest.shown(main, ShareLinkDialog.TAG);
    String link = ((TextView) edit.getView().findViewById(R.id.tvSharedLink)).getText().toString();
    assertTrue(link, link.endsWith("/a.jpg?cd=0"));
    edit.getView().findViewById(R.id.tvPasswordProtection).performClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    ((TextView) ask.findViewById(R.id.etPassword)).setText("pw");
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The server's list is polled through settle until it holds a password element, so the change
    // is on the server before its XML is matched.
    ShareLinkDialogTest.settle(main, () -> shares(server).contains("<password>"));
    // The link keeps the expiry it was made with.
    assertTrue(shares(server).matches("(?s).*a.jpg</path><dname>a.jpg</dname><expires>2.*"));
    edit.getView().findViewById(R.id.btDone).performClick();
    // After the dialog closes, the a.jpg row is rebound and now shows its lock icon.
    AppTestSupport.idleUntil(() -> rows(main).equals(List.of("trip", "a.jpg lock")));

    // A tap on the trip row while it is being removed opens nothing.
    View trip = row(main, "trip");
    trip.findViewById(R.id.ivContext).performClick();
    ShareLinkDialogTest.tap(ShareLinkDialogTest.shown(main, PublicLinkContextDialog.CONTEXT_TAG), R.string.file_context_delete);
    // The looper is stepped only until the adapter drops below two rows, so the held trip view is
    // clicked while removal is still under way, not after the looper is idle.
    RecyclerView list = main.findViewById(R.id.recyclerView);
    for (long end = System.currentTimeMillis() + 20_000; list.getAdapter().getItemCount() == 2 && System.currentTimeMillis() < end; ) {
      step();
    }
    // Earlier starts are cleared so that a null result proves this click started nothing.
    shadowOf(main).clearNextStartedActivities();
    trip.performClick();
    assertEquals(null, shadowOf(main).getNextStartedActivity());
    AppTestSupport.idleUntil(() -> rows(main).equals(List.of("a.jpg lock")));
    // The deletion also reached the server: its links no longer include the trip path.
    assertFalse(shares(server).contains("<path>/trip/</path>"));
    realm.close();
    SharingActivityTest.end(server);
  }

  @Test
  public void aLinkToAMissingEntryOffersOnlyDeleteAndARefusedDeleteKeepsIt() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    MainActivity main = FileStreamFragmentTest.openMainWithBackup(server);
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    // The path has no backed-up entry, so the new Share row never gets an item; the wait checks
    // for one row with an item, a.jpg's.
    listWithLink(main, server, realm, "/gone.jpg", "");
    AppTestSupport.idleUntil(() -> rows(main).equals(List.of("gone.jpg", "a.jpg"))
        && realm.where(Share.class).isNotNull("item").count() == 1);

    View gone = row(main, "gone.jpg");
    // A row whose entry is missing shows its title in red.
    assertEquals(android.graphics.Color.RED, ((TextView) gone.findViewById(R.id.tvTitle)).getCurrentTextColor());
    // The a.jpg row, once its thumbnail is in, shows none when it is recycled for the missing entry.
    ImageView icon = row(main, "a.jpg").findViewById(R.id.ivIcon);
    AppTestSupport.idleUntil(() -> icon.getDrawable() != null);
    RecyclerView list = main.findViewById(R.id.recyclerView);
    RecyclerView.ViewHolder recycled = list.findContainingViewHolder(icon);
    // Binding the a.jpg holder to the missing entry's position must clear the thumbnail set
    // earlier; binding it back to its own position restores the row for the checks after it.
    list.getAdapter().bindViewHolder(recycled, rows(main).indexOf("gone.jpg"));
    assertEquals(null, icon.getDrawable());
    list.getAdapter().bindViewHolder(recycled, recycled.getAdapterPosition());
    shadowOf(main).clearNextStartedActivities();
    gone.performClick();
    assertEquals(null, shadowOf(main).getNextStartedActivity());
    gone.findViewById(R.id.ivContext).performClick();
    androidx.fragment.app.DialogFragment menu = ShareLinkDialogTest.shown(main, PublicLinkContextDialog.CONTEXT_TAG);
    android.widget.ListView entries = menu.getView().findViewById(R.id.listView);
    // The context menu for a missing entry has one entry, delete.
    assertEquals(1, entries.getAdapter().getCount());

    // The publiclinks feature is switched off on the server before the delete, so the request is
    // refused: the menu stays added, both rows stay listed, and the server still holds the
    // gone.jpg link.
    server.setFeature("ann@example.org", "publiclinks", false);
    ShareLinkDialogTest.tap(menu, R.string.file_context_delete);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    ShareLinkDialogTest.settle(main, () -> true);
    assertTrue(menu.isAdded());
    assertEquals(List.of("gone.jpg", "a.jpg"), rows(main));
    assertTrue(shares(server).contains("<path>/gone.jpg</path>"));
    realm.close();
    SharingActivityTest.end(server);
  }

  @Test
  public void aPasswordSetFromTheListKeepsALinkThatNeverExpires() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    MainActivity main = FileStreamFragmentTest.openMainWithBackup(server, "sharepassword");
    Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration());
    // The c.jpg link is made with an empty expires element and no password.
    listWithLink(main, server, realm, "/c.jpg", "");
    AppTestSupport.idleUntil(() -> rows(main).equals(List.of("c.jpg", "a.jpg"))
        && realm.where(Share.class).isNull("item").count() == 0);

    row(main, "c.jpg").findViewById(R.id.ivContext).performClick();
    ShareLinkDialogTest.tap(ShareLinkDialogTest.shown(main, PublicLinkContextDialog.CONTEXT_TAG), R.string.file_context_edit_public_link);
    ShareLinkDialog edit = (ShareLinkDialog) ShareLinkDialogTest.shown(main, ShareLinkDialog.TAG);
    edit.getView().findViewById(R.id.tvPasswordProtection).performClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    ((TextView) ask.findViewById(R.id.etPassword)).setText("pw");
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShareLinkDialogTest.settle(main, () -> shares(server).contains("<password>"));
    // -1 from expiresIn shows the link still has no expiry once the password is set.
    assertEquals(-1, ShareLinkDialogTest.expiresIn(server));
    String link = ((TextView) edit.getView().findViewById(R.id.tvSharedLink)).getText().toString();
    // The server answers 401 to a wrong password and 200 to the one just set.
    assertEquals("401", ShareLinkDialogTest.fetch(server, link, "guess"));
    assertEquals("200", ShareLinkDialogTest.fetch(server, link, "pw"));
    realm.close();
    SharingActivityTest.end(server);
  }
}
