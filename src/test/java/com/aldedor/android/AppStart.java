/*
 * Runs the app under Robolectric with native graphics, so a screen can be drawn into real pixels.
 * start brings up the local BackupServer through AppTestSupport and builds the login screen. When
 * an account is given in the app.email and app.password system properties, it registers that
 * account, submits the form and builds whichever activity the login started. show writes each
 * screen to a PNG file and printTexts lists its visible texts.
 */
package com.aldedor.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.aldedor.android.activity.LoginActivity;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import standin.BackupServer;

/**
 * Starts the app as Android does (KeepitApplication, then the launcher) against the backup-server
 * stand-in on this machine, draws the first screen into target/start.png and prints its texts; with
 * an account given, logs in with it and shows the screen that follows the same way.
 * Run by the README's start command (its name keeps it out of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  @Test
  public void start() throws Exception {
    BackupServer server = AppTestSupport.startServer();
    String email = System.getProperty("app.email");
    // Without app.email the server gets no user, and only the login screen is shown.
    if (email != null) server.addUser(email, System.getProperty("app.password"));
    System.out.println("Backup server stand-in at " + server.url());

    // visible() attaches the window so the decor view is laid out with a real size. With a width
    // of 0, Bitmap.createBitmap would throw.
    Activity login = show(Robolectric.buildActivity(LoginActivity.class).setup().visible().get());
    if (email != null) {
      // Logs in through the login form, as a user would, and shows the screen that follows.
      ((TextView) login.findViewById(R.id.etEmail)).setText(email);
      ((TextView) login.findViewById(R.id.etPassword)).setText(System.getProperty("app.password"));
      login.findViewById(R.id.btnLogin).performClick();
      // Waits until the login screen finishes. A rejected login leaves it open until idleUntil
      // times out.
      AppTestSupport.idleUntil(login::isFinishing);
      Intent next = Shadows.shadowOf(login).getNextStartedActivity();
      // Robolectric only records the started Intent, so the next activity is built here from the
      // class that Intent names, with the Intent itself.
      show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
          .setup().visible().get());
    }
    server.stop();
  }

  /** Draws the activity's window into target/start.png and prints its texts. */
  private static Activity show(Activity activity) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The same file is written each time, so after a login the second screen replaces the first.
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(activity.getClass().getSimpleName() + " (drawn into target/start.png):");
    printTexts(root);
    return activity;
  }

  private static void printTexts(View view) {
    if (view instanceof TextView && view.isShown()
        && (((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null)) {
      TextView text = (TextView) view;
      // A field without text shows its hint in parentheses instead.
      System.out.println("  " + view.getClass().getSimpleName() + ": "
          + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
  }
}
