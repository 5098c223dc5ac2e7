package com.aldedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;
import io.realm.RealmStandIn;
import standin.BackupServer;
import unnamed.AppPreferences;

/** Test helpers: the backup-server stand-in with the app pointed at it, and waiting on the main looper. */
public final class AppTestSupport {
  private AppTestSupport() {}

  /** Empties the app's settings and stores, which live in static singletons across tests. */
  public static AppPreferences reset() {
    RealmStandIn.resetAll();
    AppPreferences prefs = AppPreferences.getInstance(KeepitApplication.getAppContext());
    prefs.clear();
    return prefs;
  }

  /** Starts the server on a free port, empties the app's stores and points the app at the server. */
  public static BackupServer startServer() throws Exception {
    AppPreferences prefs = reset();
    BackupServer server = new BackupServer(0);
    prefs.setForceUseEnvironment(server.url());
    prefs.setApiUrl(server.url());
    return server;
  }

  /** Runs the main looper until the condition holds; fails after 20 s. */
  public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
