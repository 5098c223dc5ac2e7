/*
 * Drives the share-link dialog against a BackupServer holding a backed-up account. Static helpers
 * open an entry's context menu, tap a labelled entry, wait for the UI to settle and read the
 * account's latest share back from the server's /share listing. The first test makes a link,
 * checks it in the clipboard and the dialog, sets a password, sets and then clears an expiry, and
 * sends the link to a fake chat app. The second removes a password again, turns the account's
 * publiclinks feature off and checks that sharing from the grid is reported by broadcast. Both
 * tests assert on what the server stores and serves, not only on the views.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.R;
import com.aldedor.android.activity.MainActivity;
import com.aldedor.android.objectstore.sharing.SharingActivityTest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.BackupServer;

/** A share link made from a backed-up file's menu, then given a password and an expiry, and sent to an app. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkDialogTest {

  /** Opens the context menu of the entry of that title in a browsing fragment, as its menu button does. */
  static DialogFragment menuOf(MainActivity main, BrowsingFragment in, String title) throws Exception {
    // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the titled
    // entry must be on screen.
    RecyclerView list = in.getView().findViewById(R.id.rvBrowsing);
    BrowsingAdapter adapter = (BrowsingAdapter) list.getAdapter();
    for (int i = 0; i < adapter.items.size(); i++) {
      // Every item is cast to MailItem, so the adapter must hold only that type.
      if (((MailItem) adapter.items.get(i)).getTitle().equals(title)) {
        list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ibContext).performClick();
        return shown(main, ContextMenuDialog.TAG);
      }
    }
    throw new AssertionError("no " + title);
  }

  static DialogFragment shown(MainActivity main, String tag) throws Exception {
    // Waits until the fragment of that tag is added and has made its view; a dialog fragment is
    // added by a posted transaction, so neither holds right after the click.
    AppTestSupport.idleUntil(() -> {
      Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
      return f != null && f.getView() != null;
    });
    return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
  }

  /** Taps the menu entry of that label. */
  static void tap(DialogFragment menu, int label) {
    ListView list = menu.getView().findViewById(R.id.listView);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Entries are matched by the label's text as resolved through the dialog's resources, not by
      // id.
      if (((ActionItem) list.getAdapter().getItem(i)).label.equals(menu.getString(label))) {
        // Gets a row view from the adapter and passes the index as both position and id to the
        // list's item-click listener.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return;
      }
    }
    throw new AssertionError("no entry " + menu.getString(label));
  }

  /** Waits for the condition and for the progress spinner to be gone, as a user waits before the next tap. */
  static void settle(MainActivity main, Check condition) throws Exception {
    AppTestSupport.idleUntil(() -> {
      try {
        // Also waits for the progress dialog to be gone, so the next tap does not come while a
        // request is still shown as running.
        return condition.holds() && main.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null;
      } catch (Exception e) {
        // An exception from the condition fails the test at once instead of counting as not yet
        // true.
        throw new AssertionError(e);
      }
    });
  }

  interface Check {
    boolean holds() throws Exception;
  }

  /** The account's latest share as the server lists it to the account ("" before any). */
  static String shareXml(BackupServer server) throws Exception {
    // Index 1 of the call's result is the response body; index 0 is the status, as fetch() uses
    // it.
    String xml = AppTestSupport.call(server, "GET", "/share", "ann@example.org", "s3cret", null)[1];
    // Keeps the text from the last <share> tag onward, so only the newest share is examined; with
    // no <share>, lastIndexOf gives -1 and Math.max keeps the whole body.
    return xml.substring(Math.max(0, xml.lastIndexOf("<share>")));
  }

  /** How long until the account's latest share expires, in ms; -1 when it never does. */
  static long expiresIn(BackupServer server) throws Exception {
    // Replaces the whole share text by what is inside <expires>, so an empty <expires></expires>
    // gives "" and -1 below; . does not match line breaks, so the share must be on one line.
    String expires = shareXml(server).replaceAll(".*<expires>(.*)</expires>.*", "$1");
    if (expires.isEmpty()) return -1;
    // The expiry is read as UTC with whole seconds and a literal Z; the result is ms from now, and
    // negative once that time has passed.
    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    return utc.parse(expires).getTime() - System.currentTimeMillis();
  }

  /** Fetches a public link as a stranger would, with that password; returns the status. */
  static String fetch(BackupServer server, String link, String password) throws Exception {
    // Drops the server's base URL so the path and its query are requested as user "anyone" with
    // the given password; index 0 is the status.
    return AppTestSupport.call(server, "GET", link.substring(server.url().length()), "anyone", password, null)[0];
  }

  @Test
  public void linkIsMadeProtectedGivenAnExpiryAndSentToAnApp() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    MainActivity main = FileStreamFragmentTest.openMainWithBackup(server, "sharepassword");
    ResolveInfo chat = new ResolveInfo();
    chat.activityInfo = new ActivityInfo();
    chat.activityInfo.packageName = "org.example.chat";
    chat.activityInfo.name = "org.example.chat.Send";
    // Registers a fake chat app as the handler of text/plain ACTION_SEND, so the dialog's app grid
    // lists it first.
    shadowOf(main.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
    BrowsingFragment root = BrowsingFragmentTest.browse(main, "Shared Files");

    // The listing before the tap lets the wait below spot the new share by any change in it.
    String before = shareXml(server);
    tap(menuOf(main, root, "a.jpg"), R.string.file_context_share_link);
    ShareLinkDialog dialog = (ShareLinkDialog) shown(main, "ShareDialog");
    TextView linkView = dialog.getView().findViewById(R.id.tvSharedLink);
    settle(main, () -> !shareXml(server).equals(before));
    // The dialog copies the link to the clipboard; the test reads it from there and checks its
    // form, that it serves 200 with no password, and that the dialog shows the same text.
    String link = ((android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
        .getPrimaryClip().getItemAt(0).getText().toString();
    // Passing link as the message shows the actual link when the form is wrong.
    assertTrue(link, link.startsWith(server.url() + "/s/") && link.endsWith("/a.jpg?cd=0"));
    assertEquals("200", fetch(server, link, ""));
    assertEquals(link, linkView.getText().toString());
    // Done is drawn in the theme's colour, not white on the dialog's white.
    assertNotEquals(Color.WHITE, ((TextView) dialog.getView().findViewById(R.id.btDone)).getCurrentTextColor());

    dialog.getView().findViewById(R.id.tvPasswordProtection).performClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    ((TextView) ask.findViewById(R.id.etPassword)).setText("open sesame");
    // The password prompt is the latest AlertDialog; its positive button applies the typed
    // password.
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle(main, () -> shareXml(server).contains("<password>"));
    // Once the password is stored, a wrong one gets 401 and the right one 200.
    assertEquals("401", fetch(server, link, "guess"));
    assertEquals("200", fetch(server, link, "open sesame"));
    // The password keeps the link's expiry of three weeks.
    assertTrue(expiresIn(server) > 20 * 86400_000L);

    dialog.getView().findViewById(R.id.tvLifeTime).performClick();
    AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
    ((NumberPicker) pick.findViewById(R.id.npValue)).setValue(2);
    ((NumberPicker) pick.findViewById(R.id.npGroup)).setValue(2);
    pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle(main, () -> Math.abs(expiresIn(server) - 2 * 3600_000L) < 120_000);
    assertEquals("2 " + main.getResources().getStringArray(R.array.timesShare)[1],
        ((TextView) dialog.getView().findViewById(R.id.tvLifeTime)).getText().toString());
    // A new expiry keeps the password: a wrong guess is still refused.
    assertEquals("401", fetch(server, link, "guess"));

    dialog.getView().findViewById(R.id.tvLifeTime).performClick();
    // The no-expiry choice in the same picker clears the expiry, after which expiresIn gives -1.
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvNotExpirable).performClick();
    settle(main, () -> expiresIn(server) == -1);
    assertEquals("401", fetch(server, link, "guess"));
    assertEquals("200", fetch(server, link, "open sesame"));

    GridView apps = dialog.getView().findViewById(R.id.gridViewShareAppList);
    // Picks the grid's first app, the fake chat handler, which must receive an intent for that
    // exact activity with the link as EXTRA_TEXT.
    apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
    Intent sent = shadowOf(main).getNextStartedActivity();
    assertEquals("org.example.chat.Send", sent.getComponent().getClassName());
    assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
    // Ends through SharingActivityTest's shared teardown for the server.
    SharingActivityTest.end(server);
  }

  @Test
  public void thePasswordIsRemovedAndALinkRefusedFromTheGridIsReported() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    MainActivity main = FileStreamFragmentTest.openMainWithBackup(server, "sharepassword");
    List<String> messages = new ArrayList<>();
    // Collects the message of every notification broadcast, so the refusal can be checked as text.
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main).registerReceiver(new android.content.BroadcastReceiver() {
      @Override public void onReceive(android.content.Context context, Intent intent) {
        messages.add(intent.getStringExtra(NotificationReceiver.EXTRA_MESSAGE));
      }
    }, NotificationReceiver.createIntentFilter());
    BrowsingFragment root = BrowsingFragmentTest.browse(main, "Shared Files");
    String before = shareXml(server);
    tap(menuOf(main, root, "a.jpg"), R.string.file_context_share_link);
    ShareLinkDialog dialog = (ShareLinkDialog) shown(main, "ShareDialog");
    settle(main, () -> !shareXml(server).equals(before));
    dialog.getView().findViewById(R.id.tvPasswordProtection).performClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    ((TextView) ask.findViewById(R.id.etPassword)).setText("pw");
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle(main, () -> shareXml(server).contains("<password>"));
    dialog.getView().findViewById(R.id.tvPasswordProtection).performClick();
    // Choosing no password removes it on the server; the expiry must survive that too, still more
    // than 20 days away.
    ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvNoPassword).performClick();
    settle(main, () -> !shareXml(server).contains("<password>"));
    assertTrue(expiresIn(server) > 20 * 86400_000L);
    // Done closes the dialog before the grid part starts.
    dialog.getView().findViewById(R.id.btDone).performClick();

    // With publiclinks off on the server, the next link request for this account is refused.
    server.setFeature("ann@example.org", "publiclinks", false);
    RecyclerView list = root.getView().findViewById(R.id.rvBrowsing);
    // Switches the browsing list's view type, whose rows carry the ivShare button used below.
    main.findViewById(R.id.ivViewType).performClick();
    // The wait below needs both the row and its share button, since the layout changes after the
    // click.
    int c = BrowsingFragmentTest.titles(root).indexOf("c.jpg");
    AppTestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(c) != null
        && list.findViewHolderForAdapterPosition(c).itemView.findViewById(R.id.ivShare) != null);
    list.findViewHolderForAdapterPosition(c).itemView.findViewById(R.id.ivShare).performClick();
    // Waits for a message and for no share dialog to be present, since the refused link is
    // reported without the dialog staying open.
    AppTestSupport.idleUntil(() -> !messages.isEmpty()
        && main.getSupportFragmentManager().findFragmentByTag("ShareDialog") == null);
    // Exactly one message arrives, and it is the share_link_forbidden text.
    assertEquals(List.of(main.getString(R.string.share_link_forbidden)), messages);
    SharingActivityTest.end(server);
  }
}
