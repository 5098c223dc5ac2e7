/*
 * These tests open previews of backed-up files from the browsing list and the file stream. The
 * first test uses the SharingActivityTest helpers to share an image into the "Shared Files" drive
 * and upload a vCard, an iCalendar file, mail, a fake video and a PDF on top of the drive's
 * snapshot. It then taps a file in MainActivity's list and builds PreviewActivity from the intent
 * that tap started. page moves the ViewPager to the page with a given title and returns its
 * fragment, and list waits for that page's ListView adapter. The second test opens a preview from
 * the file stream, then checks open-in and the toolbar across orientation changes.
 */
package com.aldedor.android.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.R;
import com.aldedor.android.activity.MainActivity;
import com.aldedor.android.objectstore.sharing.SharingActivityTest;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.ui.PlayerView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import standin.BackupServer;
import unnamed.BrowsingFragment;
import unnamed.BrowsingFragmentTest;
import unnamed.FileMenuDialogTest;
import unnamed.FileStreamFragmentTest;
import unnamed.PreviewPagerAdapter;

/** Previews of a backed-up folder's files, opened from the browsing list: one page per previewable kind. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

  /**
   * Two contacts: the first has a cell phone and a Skype name but no birthday, the second only a
   * name. The tests read them as rows 0 and 1.
   */
  static final String CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob Stone\r\nTEL;TYPE=CELL:+4512345678\r\nX-SKYPE-USERNAME:bob.s\r\nEND:VCARD\r\n"
      + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Cy Moss\r\nEND:VCARD\r\n";
  /**
   * Two events. The second has no DTEND, and the adapter still shows it as row 1.
   */
  static final String EVENT = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//t//EN\r\nBEGIN:VEVENT\r\nUID:1\r\n"
      + "DTSTAMP:20240101T090000Z\r\nDTSTART:20240102T090000Z\r\nDTEND:20240102T100000Z\r\nSUMMARY:Dentist\r\n"
      + "END:VEVENT\r\nBEGIN:VEVENT\r\nUID:2\r\nDTSTAMP:20240101T090000Z\r\nDTSTART:20240103T090000Z\r\n"
      + "SUMMARY:Checkup\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

  /** The page fragment showing the file of that title, once the pager is on it. */
  static Fragment page(PreviewActivity preview, String title) throws Exception {
    ViewPager pager = preview.findViewById(R.id.preview_files_pager);
    PreviewPagerAdapter adapter = (PreviewPagerAdapter) pager.getAdapter();
    int position = 0;
    while (!adapter.getItemTitle(position).equals(title)) position++;
    // Jumps to the page without smooth scrolling, then idles the main looper so the pager settles
    // on it.
    pager.setCurrentItem(position, false);
    shadowOf(Looper.getMainLooper()).idle();
    // instantiateItem returns the fragment for the current position, and finishUpdate completes
    // the adapter's pending fragment work.
    Fragment page = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
    adapter.finishUpdate(pager);
    // The toolbar title follows the current page, so it confirms the page switch.
    assertEquals(title, ((TextView) preview.findViewById(R.id.toolbar_title)).getText().toString());
    return page;
  }

  static ListView list(Fragment page) throws Exception {
    // A page's root view is itself the ListView, and its adapter is set asynchronously, so this
    // polls until the adapter exists.
    AppTestSupport.idleUntil(() -> ((ListView) page.getView()).getAdapter() != null);
    return (ListView) page.getView();
  }

  @Test
  public void showsImageVideoMailContactAndCalendarPages() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    SharingActivityTest.logInWithDrives(server);
    SharingActivityTest.shareImage("a.jpg");
    String drive = SharingActivityTest.sharedFiles();
    // Uploads are built on the drive's latest hash, so a.jpg from the share stays. The folder then
    // holds six files.
    SharingActivityTest.upload(drive, SharingActivityTest.latest(drive).getHash(), "", "b.vcf", CARD, "c.ics", EVENT,
        "d.eml", "Hello <b>Ann</b>", "e.mp4", "not really a video", "f.pdf", "%PDF-1.4");
    MainActivity main = FileStreamFragmentTest.openMain();
    BrowsingFragment root = BrowsingFragmentTest.browse(main, "Shared Files");
    // Drains activities started earlier, so the next one read is the one from the c.ics tap.
    while (shadowOf(main).getNextStartedActivityForResult() != null) {}
    BrowsingFragmentTest.open(main, root, "c.ics");
    Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
    PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    ViewPager pager = preview.findViewById(R.id.preview_files_pager);
    // Six files give five pages, one for each kind in the test's name, so f.pdf has no page.
    assertEquals(5, pager.getAdapter().getCount());
    assertEquals("c.ics", ((TextView) preview.findViewById(R.id.toolbar_title)).getText().toString());

    ListView events = list(page(preview, "c.ics"));
    // A null convertView makes the adapter inflate a new row.
    View event = events.getAdapter().getView(0, null, events);
    assertEquals("Dentist", ((TextView) event.findViewById(R.id.tvTitle)).getText().toString());
    // A row scrolled out and handed back for another position shows that position's entry.
    assertEquals("Checkup", ((TextView) events.getAdapter().getView(1, event, events).findViewById(R.id.tvTitle)).getText().toString());
    ListView contacts = list(page(preview, "b.vcf"));
    // The pages start below the toolbar.
    assertTrue(pager.getTop() >= preview.findViewById(R.id.toolbar).getBottom());
    View contact = contacts.getAdapter().getView(0, null, contacts);
    assertEquals("Bob Stone", ((TextView) contact.findViewById(R.id.contact_preview_name)).getText().toString());
    View phone = ((android.view.ViewGroup) contact.findViewById(R.id.contact_phones_block)).getChildAt(0);
    // The phone type label is compared with the string resource, not with the raw CELL from the
    // card.
    assertEquals(preview.getString(R.string.contact_type_cell), ((TextView) phone.findViewById(R.id.contact_preview_block_type)).getText().toString());
    assertEquals("+4512345678", ((TextView) phone.findViewById(R.id.contact_preview_block_value)).getText().toString());
    // A messenger shows on a contact without a birthday.
    View skype = ((android.view.ViewGroup) contact.findViewById(R.id.contact_messengers_block)).getChildAt(0);
    assertEquals("bob.s", ((TextView) skype.findViewById(R.id.contact_preview_block_value)).getText().toString());
    // The first contact's row is reused for position 1, and it must show the second contact's
    // name.
    assertEquals("Cy Moss", ((TextView) contacts.getAdapter().getView(1, contact, contacts).findViewById(R.id.contact_preview_name)).getText().toString());

    WebView mail = page(preview, "d.eml").getView().findViewById(R.id.webView);
    // The mail page loads its content asynchronously, so the test polls for the WebView's last
    // loadData.
    AppTestSupport.idleUntil(() -> shadowOf(mail).getLastLoadData() != null);
    assertTrue(shadowOf(mail).getLastLoadData().data.contains("Hello <b>Ann</b>"));

    // e.mp4 holds plain text, so the player is expected to end with an error.
    PlayerView video = page(preview, "e.mp4").getView().findViewById(R.id.video_view);
    // The player's own thread waits on the clock, which runs only as the test moves it on.
    AppTestSupport.idleUntil(() -> {
      // Each poll moves the main looper's clock on by 20 ms, so the player thread's timed waits
      // can fire.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      return video.getPlayer() != null && video.getPlayer().getPlayerError() != null;
    });
    // The cause's text serves as the failure message when it is not the expected format error.
    assertTrue(String.valueOf(video.getPlayer().getPlayerError().getCause()),
        video.getPlayer().getPlayerError().getCause() instanceof UnrecognizedInputFormatException);

    ImageView image = page(preview, "a.jpg").getView().findViewById(R.id.preview_image);
    AppTestSupport.idleUntil(() -> image.getDrawable() != null);
    Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
    // The shadow bitmap records the bytes it was decoded from, which shows the image came from the
    // uploaded a.jpg.
    assertEquals("jpeg bytes of a.jpg", new String(shadowOf(shown).getCreatedFromBytes()));

    shadowOf(preview).clickMenuItem(R.id.action_settings);
    FileMenuDialogTest.choose(preview, R.string.file_context_open_in);
    // Open-in copies the file into the cache directory and then starts a chooser, so the test
    // waits for both.
    AppTestSupport.idleUntil(() -> new File(preview.getCacheDir(), "a.jpg").exists() && shadowOf(preview).peekNextStartedActivity() != null);
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(preview).getNextStartedActivity().getAction());
    SharingActivityTest.end(server);
  }

  @Test
  public void fromTheFileStreamTheSecondTapPagesTheStreamThePageMenuOpensTheFileElsewhereAndLandscapeHidesTheToolbar() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    MainActivity main = FileStreamFragmentTest.openStreamWithBackup(server);
    // The stream helper sets up a backup holding b.jpg, and this gets that file's cell.
    View cell = FileMenuDialogTest.row(main, "b.jpg");
    // Drains earlier starts, so the check after the first tap only sees new activities.
    while (shadowOf(main).getNextStartedActivityForResult() != null) {}
    cell.performClick();
    // The first tap starts no activity; only the second tap opens the preview.
    assertNull(shadowOf(main).peekNextStartedActivityForResult());
    cell.performClick();
    Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
    ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
    PreviewActivity preview = controller.get();
    // The preview pages through the stream's three files, not just the tapped one.
    assertEquals(3, ((ViewPager) preview.findViewById(R.id.preview_files_pager)).getAdapter().getCount());
    page(preview, "b.jpg");

    shadowOf(preview).clickMenuItem(R.id.action_settings);
    FileMenuDialogTest.choose(preview, R.string.file_context_open_in);
    AppTestSupport.idleUntil(() -> shadowOf(preview).peekNextStartedActivity() != null);
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(preview).getNextStartedActivity().getAction());
    // The copy in the cache directory holds the file's original bytes.
    assertEquals("jpeg bytes of b.jpg", new String(Files.readAllBytes(new File(preview.getCacheDir(), "b.jpg").toPath())));

    // A copy of the current configuration is changed, so only the orientation differs.
    Configuration turned = new Configuration(preview.getResources().getConfiguration());
    turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(turned);
    // Landscape hides the toolbar, and turning back to portrait shows it again.
    assertEquals(View.GONE, preview.findViewById(R.id.toolbar).getVisibility());
    turned.orientation = Configuration.ORIENTATION_PORTRAIT;
    controller.configurationChange(turned);
    assertEquals(View.VISIBLE, preview.findViewById(R.id.toolbar).getVisibility());
    SharingActivityTest.end(server);
  }
}
