/*
 * Application entry point that publishes itself as a static singleton. On creation it wires up
 * activity tracking, turns off backup types whose read permissions are missing, and starts backup
 * scheduling and broadcast receivers. Other code reaches the context and the foreground activity
 * through the static accessors, which depend on onCreate having set the instance.
 */
package com.aldedor.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.aldedor.android.activity.MainActivity;
import com.aldedor.android.objectstore.backup.BackupNotificationReceiver;
import com.aldedor.android.receiver.BatteryLevelReceiver;

import unnamed.AppPreferences;
import unnamed.BackupAlarms;
import unnamed.BackupScheduler;
import unnamed.BackupWorkerJob;
import unnamed.FeatureFlags;
import unnamed.KeepitBaseApplication;

@SuppressLint("Registered")
public class KeepitApplication extends KeepitBaseApplication {

	private static volatile KeepitApplication instance;
	public static boolean initialized = false;

	private ActivityTracker activityTracker;

	/**
	 * Each denied permission switches off the backups that need it; external storage covers both
	 * photos and videos. Granted permissions leave settings untouched, so nothing is switched back
	 * on here.
	 */
	private void disableUnpermittedFeatures() {
		AppPreferences settings = AppPreferences.getInstance(this);
		if (ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			settings.setBackupPhotos(false);
			settings.setBackupVideos(false);
		}
		if (ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.READ_CONTACTS) !=
			PackageManager.PERMISSION_GRANTED) {
			settings.setBackupContacts(false);
		}
		if (ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.READ_SMS) !=
			PackageManager.PERMISSION_GRANTED) {
			settings.setBackupMessages(false);
		}
		if (ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.READ_CALENDAR) !=
			PackageManager.PERMISSION_GRANTED) {
			settings.setBackupCalendars(false);
		}
	}

	public static Context getAppContext() {
		// Throws NullPointerException if called before onCreate has assigned the instance.
		return instance.getApplicationContext();
	}

	public static KeepitApplication getInstance() {
		return instance;
	}

	private final FeatureFlags featureFlags = new FeatureFlags();

	/**
	 * Both this and getSettings hand out the same FeatureFlags object.
	 */
	public FeatureFlags getAppComponent() {
		return featureFlags;
	}

	public FeatureFlags getSettings() {
		return featureFlags;
	}

	public Activity getCurrentActivity() {
		return activityTracker == null ? null : activityTracker.currentActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned before anything that calls getAppContext, which dereferences the instance.
		instance = this;

		AppPreferences settings = AppPreferences.getInstance(getAppContext());

		getNetworkManager().init(); // trigger init

		activityTracker = new ActivityTracker();
		registerActivityLifecycleCallbacks(activityTracker);
		registerComponentCallbacks(activityTracker);

		disableUnpermittedFeatures();

		initialized = true;

		// Backup alarms, scheduler and worker are set up only when at least one backup type is
		// enabled; the receivers below are registered either way.
		if (settings.hasAnyBackupEnabled()) {
			BackupAlarms.schedule(getAppContext());
			BackupScheduler.schedule(getAppContext());
			BackupWorkerJob.schedule(getAppContext());
			BackupWorkerJob.enqueue(getAppContext());
		}
		BackupNotificationReceiver.register(getApplicationContext(), MainActivity.class);

		BatteryLevelReceiver.Companion.register(getApplicationContext());
	}
}
