/*
 * Shared setup for Robolectric tests that run the whole app. The app keeps settings, stores and
 * broadcast managers in static singletons that outlive one test's Application, so reset and
 * clearStaleSingletons clear them through reflection. startServer then points the app's API
 * settings at a fresh BackupServer. idleUntil drives the main looper while background work
 * finishes. logIn acts as the app would, and call acts as another client of the same account.
 */
package com.aldedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.aldedor.android.activity.MainActivity;
import com.aldedor.android.objectstore.backup.BackupNotificationReceiver;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import com.android.volley.VolleyError;
import unnamed.AccountManager;
import unnamed.ResponseCallback;
import io.realm.RealmStandIn;
import standin.BackupServer;
import unnamed.AppConfigStore;
import unnamed.AppPreferences;

/** Test helpers: the backup-server stand-in with the app pointed at it, and waiting on the main looper. */
public final class AppTestSupport {
  private AppTestSupport() {}

  /** Empties the app's settings and stores, which live in static singletons across tests. */
  public static AppPreferences reset() {
    try {
      // A logout in an earlier test deletes the store and clears the session 2 s later on a thread of its own: that comes first.
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        // Matches any live thread whose current stack contains that method name and joins it with
        // no time limit.
        if (java.util.Arrays.toString(thread.getStackTrace()).contains("deleteRealmAfterDelay")) thread.join();
      }
      RealmStandIn.resetAll();
      // The local broadcast manager keeps the first test's application: the app's receivers go on a fresh one.
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
      // The file provider keeps the first test's data folder as its root: each test's own is read afresh.
      Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
      roots.setAccessible(true);
      ((java.util.Map<?, ?>) roots.get(null)).clear();
    } catch (ReflectiveOperationException | InterruptedException e) {
      throw new AssertionError(e);
    }
    // Registered only after the broadcast manager was dropped above, so the receiver lands on the
    // new instance.
    BackupNotificationReceiver.register(KeepitApplication.getAppContext(), MainActivity.class);
    // Resets the what's-new flag so each test begins as if the dialog had never been shown.
    AppConfigStore.Companion.get(KeepitApplication.getAppContext()).setWhatsNewShown(false);
    AppPreferences prefs = AppPreferences.getInstance(KeepitApplication.getAppContext());
    prefs.clear();
    return prefs;
  }

  /** Drops singletons that keep the context of an earlier test's application; before a new onCreate. */
  static void clearStaleSingletons() {
    clearStatic(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", "mAppContext");
    clearStatic(unnamed.BackupScheduler.class, "instance", "context");
  }

  /**
   * Clears a static singleton only when the context it holds differs from the current application
   * context, and leaves a null instance alone. For example, a LocalBroadcastManager made for an
   * earlier test's application is dropped, while one made for this test's is kept.
   */
  static void clearStatic(Class<?> type, String field, String contextField) {
    try {
      java.lang.reflect.Field instance = type.getDeclaredField(field);
      instance.setAccessible(true);
      Object old = instance.get(null);
      if (old == null) return;
      java.lang.reflect.Field context = type.getDeclaredField(contextField);
      context.setAccessible(true);
      if (context.get(old) != KeepitApplication.getAppContext()) instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Starts the server on a free port, empties the app's stores and points the app at the server. */
  public static BackupServer startServer() throws Exception {
    AppPreferences prefs = reset();
    // Port 0 lets the server take any free port, and url() reports the port it took.
    BackupServer server = new BackupServer(0);
    // Both the forced environment and the API URL point at the server, so requests go there
    // whichever setting the app reads.
    prefs.setForceUseEnvironment(server.url());
    prefs.setApiUrl(server.url());
    return server;
  }

  /** Runs the main looper until the condition holds; fails after 20 s. */
  public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    // Each pass runs the tasks queued on the main looper, then sleeps 10 ms so work on other
    // threads, such as network replies, can post its results.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** Logs in through the app's AccountManager, as the login screen does; returns the user id. */
  public static String logIn(String email, String password) throws InterruptedException {
    new AccountManager().loginAndFetchUserId(email, password, new ResponseCallback<Object>() {
      @Override public void onResponse(Object response) {}
      // An error reply throws an AssertionError that carries the Volley error.
      @Override public void onError(VolleyError error) { throw new AssertionError(error); }
    });
    AppPreferences prefs = AppPreferences.getInstance(KeepitApplication.getAppContext());
    // The login counts as done once the app has stored a user id in its preferences.
    idleUntil(() -> prefs.getUserId() != null);
    return prefs.getUserId();
  }

  /** A request to the server as another client of the account would send it; returns the status, then the body. */
  public static String[] call(BackupServer server, String method, String path, String user, String pw, String body)
      throws Exception {
    HttpsURLConnection c = (HttpsURLConnection) new URL(server.url() + path).openConnection();
    c.setRequestMethod(method);
    // Basic authentication sends the Base64 of "user:password", encoded as UTF-8, with every call.
    c.setRequestProperty("Authorization", "Basic "
        + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes(StandardCharsets.UTF_8)));
    if (body != null) {
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
    }
    int code = c.getResponseCode();
    // Codes of 400 and above are read from the error stream, because getInputStream throws for
    // them. A 401, for example, returns {"401", its body}.
    byte[] data = (code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
    return new String[] {String.valueOf(code), new String(data, StandardCharsets.UTF_8)};
  }
}
