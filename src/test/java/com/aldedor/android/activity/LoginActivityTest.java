/*
 * Drives the login screen under Robolectric. One test leaves the fields empty and checks the error
 * shown before any request. The other runs against a local BackupServer with a user added, trying
 * a wrong password first and then the right one.
 */
package com.aldedor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.widget.TextView;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.aldedor.android.welcome.WelcomeBackupActivity;
import standin.BackupServer;
import unnamed.AppPreferences;

/** The app starts as Android starts it: KeepitApplication, then the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
  @Test
  public void withoutSessionTheLoginFormShowsAndChecksEmptyFields() {
    // Checks that Robolectric created the app's own application class from the manifest, so that
    // class's onCreate ran before the screen.
    assertEquals(KeepitApplication.class, RuntimeEnvironment.getApplication().getClass());
    AppTestSupport.reset();
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    assertNotNull(activity.findViewById(R.id.etPassword));
    // Both fields are empty, and the error names the missing email.
    activity.findViewById(R.id.btnLogin).performClick();
    assertEquals(activity.getString(R.string.login_error_empty_email),
        ((TextView) activity.findViewById(R.id.tvError)).getText().toString());
  }

  @Test
  public void loginStoresTheUserAndOpensWelcome() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    // addUser returns the id the server gave the user, which is compared with the id the app
    // stores after login.
    String uid = server.addUser("ann@example.org", "s3cret");
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((TextView) activity.findViewById(R.id.etEmail)).setText("ann@example.org");
    ((TextView) activity.findViewById(R.id.etPassword)).setText("wrong");
    activity.findViewById(R.id.btnLogin).performClick();
    TextView error = activity.findViewById(R.id.tvError);
    // The reply comes back asynchronously, so the test waits for the error text to appear.
    AppTestSupport.idleUntil(() -> error.getText().length() > 0);
    assertEquals(activity.getString(R.string.auth_error_credentials), error.getText().toString());

    ((TextView) activity.findViewById(R.id.etPassword)).setText("s3cret");
    activity.findViewById(R.id.btnLogin).performClick();
    // A successful login finishes the screen and starts WelcomeBackupActivity.
    AppTestSupport.idleUntil(activity::isFinishing);
    assertEquals(uid, AppPreferences.getInstance(activity).getUserId());
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(WelcomeBackupActivity.class.getName(), next.getComponent().getClassName());
    server.stop();
  }
}
