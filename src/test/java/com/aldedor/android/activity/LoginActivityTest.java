package com.aldedor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;
import com.aldedor.android.KeepitApplication;
import com.aldedor.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as Android starts it: KeepitApplication, then the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
  @Test
  public void withoutSessionTheLoginFormShowsAndChecksEmptyFields() {
    assertEquals(KeepitApplication.class, RuntimeEnvironment.getApplication().getClass());
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    assertNotNull(activity.findViewById(R.id.etPassword));
    activity.findViewById(R.id.btnLogin).performClick();
    assertEquals(activity.getString(R.string.login_error_empty_email),
        ((TextView) activity.findViewById(R.id.tvError)).getText().toString());
  }
}
