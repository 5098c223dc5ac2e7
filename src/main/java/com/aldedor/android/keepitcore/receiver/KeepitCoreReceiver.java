/*
 * Handles the in-process forced-logout broadcast sent by sendForceLogoutBroadcast. An activity
 * that calls register gets a receiver that acts on that action. It stops backup work, restarts the
 * given activity class in a cleared task, finishes the registering activity and ends the session.
 * unregister detaches the receiver and drops the activity reference.
 */
package com.aldedor.android.keepitcore.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldedor.android.KeepitApplication;

import unnamed.BackupAlarms;
import unnamed.BackupScheduler;
import unnamed.FilterState;

public class KeepitCoreReceiver extends BroadcastReceiver {
  /**
   * The activity that registered the receiver; it is finished on logout and released by
   * unregister.
   */
  private Activity activity;
  /**
   * The activity class started in a new, cleared task after a forced logout.
   */
  private Class activityClass;

  public KeepitCoreReceiver(Class activityClass, Activity activity) {
    this.activityClass = activityClass;
    this.activity = activity;
  }

  /**
   * The no-arg constructor leaves both fields null; register only uses the two-argument one.
   */
  public KeepitCoreReceiver() {
  }

  public static void sendForceLogoutBroadcast(Context context) {
    Intent forceLogoutIntent = new Intent("com.aldedor.android.FORCE_LOGOUT");
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
    broadcastManager.sendBroadcast(forceLogoutIntent);
  }

  public static KeepitCoreReceiver register(Class activityClass, Activity activity) {
    KeepitCoreReceiver keepitCoreReceiver = new KeepitCoreReceiver(activityClass, activity);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.aldedor.android.FORCE_LOGOUT");

    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
    broadcastManager.registerReceiver(keepitCoreReceiver, intentFilter);

    return keepitCoreReceiver;
  }

  public void unregister() {
    LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
    activity = null;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    if (action == null) {
      return;
    }

    if (action.equals("com.aldedor.android.FORCE_LOGOUT")) {
      stopWork(context);

      Intent myIntent = new Intent(context, activityClass);
      // CLEAR_TASK only takes effect together with NEW_TASK, so the pair drops the back stack and
      // starts activityClass as the only activity.
      myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      myIntent.setAction("com.aldedor.android.FORCE_LOGOUT");
      context.startActivity(myIntent);
      activity.finish();

      // The session is ended only after work is stopped and the new activity is launched.
      clearSession();
    }
  }

  public static void stopWork(Context context) {
    BackupScheduler.getInstance(context).clear();
    BackupAlarms.cancelAll(context);
    KeepitApplication.getInstance().cancelPending(null);
  }

  public static void clearSession() {
    FilterState.getInstance().reset();
    KeepitApplication.getInstance().getSessionStore().endSession();
  }
}
