/*
 * Walks the account settings screen of MainActivity against a BackupServer with one logged-in
 * user. Name, phone and a language picked from a dialog are saved and then read back from the
 * server's contact record. A weak password is refused on the form itself. A new password or an
 * email change first asks for the current password in a confirm dialog, and the test waits for the
 * progress dialog to go away after each save so that saves never overlap. Logout wipes the stored
 * session and opens LoginActivity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import com.aldedor.android.activity.LoginActivity;
import com.aldedor.android.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.BackupServer;

/** Account settings: contact fields and language to the server, a password change, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsFragmentTest {
  /**
   * The login email, also used to read the server's contact record until the email change
   * succeeds.
   */
  private static final String EMAIL = "ida@example.org";

  @Test
  public void contactLanguageAndPasswordReachTheServerAndLogoutWipesTheSession() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    String uid = server.addUser(EMAIL, "s3cret");
    AppTestSupport.logIn(EMAIL, "s3cret");
    AppConfigStore.Companion.get(KeepitApplication.getAppContext()).setWhatsNewShown(true);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.onClickNavDrawer(main.findViewById(R.id.ivUserSettings));
    // Idling the main looper commits the fragment transaction that the nav-drawer tap queued, so
    // the lookup by tag can find the fragment.
    shadowOf(Looper.getMainLooper()).idle();
    AccountSettingsFragment settings = (AccountSettingsFragment) main.getSupportFragmentManager()
        .findFragmentByTag(AccountSettingsFragment.Companion.getTag());
    // Waits until the email field holds the account's address, so the edits below are made after
    // the form is filled in.
    AppTestSupport.idleUntil(() -> settings.getView() != null
        && EMAIL.equals(((TextView) settings.requireView().findViewById(R.id.tietEmail)).getText().toString()));

    ((TextView) settings.requireView().findViewById(R.id.tietUserName)).setText("Ida Holm");
    ((TextView) settings.requireView().findViewById(R.id.tietPhone)).setText("+4512345678");
    settings.requireView().findViewById(R.id.tietLanguage).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    LanguageDialogFragment picker = (LanguageDialogFragment) main.getSupportFragmentManager()
        .findFragmentByTag(LanguageDialogFragment.TAG);
    ListView languages = picker.getDialog().findViewById(R.id.lvLanguages);
    // Row 1 of the language list must be the language whose code the wait below looks for, da-DK.
    languages.performItemClick(null, 1, 1);
    settings.requireView().findViewById(R.id.saveButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Waits both for the server to hold the new language and for the progress dialog to close, so
    // the next save starts only after this one ends.
    AppTestSupport.idleUntil(() -> contact(server, uid, EMAIL, "s3cret").contains("da-DK")
        && main.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);
    String contact = contact(server, uid, EMAIL, "s3cret");
    assertTrue(contact, contact.contains("<fullname>Ida Holm</fullname>"));
    assertTrue(contact, contact.contains("<phone>+4512345678</phone>"));

    ((TextView) settings.requireView().findViewById(R.id.tietPassword)).setText("weak");
    settings.requireView().findViewById(R.id.saveButton).performClick();
    // A weak password only sets an error on the field; no confirm dialog is opened, which is why
    // the next save can go straight to confirmWith.
    assertEquals(main.getString(R.string.user_settings_bad_password),
        ((TextView) settings.requireView().findViewById(R.id.tietPassword)).getError().toString());
    // A new password saved with another contact field change sends both.
    ((TextView) settings.requireView().findViewById(R.id.tietPassword)).setText("N3w(passWord");
    ((TextView) settings.requireView().findViewById(R.id.tietPhone)).setText("+4587654321");
    // The password and phone change go through one confirmed save; from then on the server record
    // can only be read with the new password.
    confirmWith(main, settings, "s3cret");
    AppTestSupport.idleUntil(() -> contact(server, uid, EMAIL, "N3w(passWord").contains("<phone>+4587654321</phone>")
        && main.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);

    // An email change asks for the current password; a wrong one changes nothing and keeps the session.
    ((TextView) settings.requireView().findViewById(R.id.tietEmail)).setText("ida.h@example.org");
    // With a wrong current password the save fails: the server keeps the old email and the stored
    // user id remains, so the session is kept.
    confirmWith(main, settings, "wrong");
    AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);
    assertTrue(contact(server, uid, EMAIL, "N3w(passWord").contains("<email>" + EMAIL));
    assertEquals(uid, AppPreferences.getInstance(main).getUserId());
    confirmWith(main, settings, "N3w(passWord");
    // The record is read with the new email, which works only once the server has accepted the
    // change.
    AppTestSupport.idleUntil(() -> contact(server, uid, "ida.h@example.org", "N3w(passWord").contains("<email>ida.h@"));
    AppTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);

    // Logout asks for confirmation first; the positive button of the latest dialog confirms it.
    settings.requireView().findViewById(R.id.logoutButton).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppPreferences prefs = AppPreferences.getInstance(main);
    // Polls until the user id is cleared and MainActivity is finishing; after that the device
    // username is also gone and LoginActivity is the next activity started.
    AppTestSupport.idleUntil(() -> prefs.getUserId() == null && main.isFinishing());
    assertNull(prefs.getDeviceUsername());
    assertEquals(LoginActivity.class.getName(),
        shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
    server.stop();
  }

  /** Saves the form and gives the current password in the dialog that asks for it. */
  private static void confirmWith(MainActivity main, AccountSettingsFragment settings, String password) {
    settings.requireView().findViewById(R.id.saveButton).performClick();
    // The latest dialog is the one the save just opened; its password field has the same id as the
    // form's field but is found inside the dialog.
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    ((TextView) confirm.findViewById(R.id.tietPassword)).setText(password);
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns the body, index 1 of the call's result (index 0 holds the status code), of the user's
   * contact record at "/contacts/p", read with the given credentials.
   */
  private static String contact(BackupServer server, String uid, String email, String password) {
    try {
      return AppTestSupport.call(server, "GET", "/users/" + uid + "/contacts/p", email, password, null)[1];
    } catch (Exception e) {
      // Checked failures become AssertionError, so this helper can be called inside idleUntil
      // lambdas.
      throw new AssertionError(e);
    }
  }
}
