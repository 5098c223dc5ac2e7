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
  private static final String EMAIL = "ida@example.org";

  @Test
  public void contactLanguageAndPasswordReachTheServerAndLogoutWipesTheSession() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    String uid = server.addUser(EMAIL, "s3cret");
    AppTestSupport.logIn(EMAIL, "s3cret");
    ((AppConfigStore) AppConfigStore.Companion.get(KeepitApplication.getAppContext())).setWhatsNewShown(true);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.onClickNavDrawer(main.findViewById(R.id.ivUserSettings));
    shadowOf(Looper.getMainLooper()).idle();
    AccountSettingsFragment settings = (AccountSettingsFragment) main.getSupportFragmentManager()
        .findFragmentByTag(AccountSettingsFragment.Companion.getTag());
    AppTestSupport.idleUntil(() -> settings.getView() != null
        && EMAIL.equals(((TextView) settings.requireView().findViewById(R.id.tietEmail)).getText().toString()));

    ((TextView) settings.requireView().findViewById(R.id.tietUserName)).setText("Ida Holm");
    ((TextView) settings.requireView().findViewById(R.id.tietPhone)).setText("+4512345678");
    settings.requireView().findViewById(R.id.tietLanguage).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    LanguageDialogFragment picker = (LanguageDialogFragment) main.getSupportFragmentManager()
        .findFragmentByTag(LanguageDialogFragment.TAG);
    ListView languages = picker.getDialog().findViewById(R.id.lvLanguages);
    languages.performItemClick(null, 1, 1);
    settings.requireView().findViewById(R.id.saveButton).performClick();
    AppTestSupport.idleUntil(() -> contact(server, uid, "s3cret").contains("da-DK")
        && main.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);
    String contact = contact(server, uid, "s3cret");
    assertTrue(contact, contact.contains("<fullname>Ida Holm</fullname>"));
    assertTrue(contact, contact.contains("<phone>+4512345678</phone>"));

    ((TextView) settings.requireView().findViewById(R.id.tietPassword)).setText("weak");
    settings.requireView().findViewById(R.id.saveButton).performClick();
    assertEquals(main.getString(R.string.user_settings_bad_password),
        ((TextView) settings.requireView().findViewById(R.id.tietPassword)).getError().toString());
    ((TextView) settings.requireView().findViewById(R.id.tietPassword)).setText("N3w(passWord");
    settings.requireView().findViewById(R.id.saveButton).performClick();
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    ((TextView) confirm.findViewById(R.id.tietPassword)).setText("s3cret");
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppTestSupport.idleUntil(() -> contact(server, uid, "N3w(passWord").contains("Ida Holm"));

    settings.requireView().findViewById(R.id.logoutButton).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppPreferences prefs = AppPreferences.getInstance(main);
    AppTestSupport.idleUntil(() -> prefs.getUserId() == null && main.isFinishing());
    assertNull(prefs.getDeviceUsername());
    assertEquals(LoginActivity.class.getName(),
        shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
    server.stop();
  }

  private static String contact(BackupServer server, String uid, String password) {
    try {
      return AppTestSupport.call(server, "GET", "/users/" + uid + "/contacts/p", EMAIL, password, null)[1];
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
