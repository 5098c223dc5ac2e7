/*
 * Checks two requests against the local server from the login screen: a password reset, and a
 * sign-in through the SSO button. In place of the WebView step, the login screen is handed a
 * result intent with a server-issued token under "pass". A second test drives SSOActivity's
 * WebViewClient directly. The activity finishes only once an "ssouserid" cookie exists for the
 * page, and it returns the part of that cookie after the colon.
 */
package com.aldedor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import com.aldedor.android.AppTestSupport;
import com.aldedor.android.R;
import com.aldedor.android.welcome.WelcomeBackupActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import standin.BackupServer;
import unnamed.AppPreferences;

/** Single sign-on and password reset from the launcher's login form. */
@RunWith(RobolectricTestRunner.class)
public class SSOActivityTest {
  @Test
  public void singleSignOnTokenLogsInAndResetPasswordReachesTheServer() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    String uid = server.addUser("sam@example.org", "s3cret");
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((TextView) login.findViewById(R.id.etEmail)).setText("sam@example.org");
    TextView error = login.findViewById(R.id.tvError);

    login.findViewById(R.id.btnResetPassword).performClick();
    // The reset request completes off the main thread, so the test polls until the error view gets
    // text.
    AppTestSupport.idleUntil(() -> error.getText().length() > 0);
    assertEquals(login.getString(R.string.login_reset_sent), error.getText().toString());

    ShadowActivity shadow = shadowOf(login);
    login.findViewById(R.id.btnSso).performClick();
    AppTestSupport.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult sso = shadow.getNextStartedActivityForResult();
    assertEquals(SSOActivity.class.getName(), sso.intent.getComponent().getClassName());
    // The SSO page URL is the server base plus /sso/page, with the typed email as "uid" and '@'
    // percent-encoded as %40.
    assertEquals(server.url() + "/sso/page?uid=sam%40example.org", sso.intent.getStringExtra("URL"));

    // The WebView step is the identity provider's; its result is delivered as SSOActivity returns it.
    shadow.receiveResult(sso.intent, Activity.RESULT_OK,
        new Intent().putExtra("pass", server.issueSsoToken("sam@example.org")));
    // Login finishes once the token is accepted. The stored user id then equals the server's uid,
    // and the welcome screen is next.
    AppTestSupport.idleUntil(login::isFinishing);
    assertEquals(uid, AppPreferences.getInstance(login).getUserId());
    assertEquals(WelcomeBackupActivity.class.getName(),
        shadow.getNextStartedActivity().getComponent().getClassName());
    server.stop();
  }

  @Test
  public void theTokenIsTheSsoCookiesOwnValue() {
    String page = "https://ws.vaultapp.example/sso/done";
    SSOActivity sso = Robolectric.buildActivity(SSOActivity.class,
        new Intent().putExtra("URL", "https://idp.example.net/login")).setup().get();
    WebView web = sso.findViewById(R.id.wvSSO);
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageFinished(web, page);
    // A finished page with no SSO cookie leaves the activity open.
    assertFalse(sso.isFinishing());

    CookieManager.getInstance().setCookie(page, "ssouserid=u1:tok123");
    // Example: "ssouserid=u1:tok123" gives "tok123". The other cookie, which also holds a colon,
    // is not taken.
    CookieManager.getInstance().setCookie(page, "seen=12:30");
    client.onPageFinished(web, page);
    assertTrue(sso.isFinishing());
    assertEquals("tok123", shadowOf(sso).getResultIntent().getStringExtra("pass"));
  }
}
