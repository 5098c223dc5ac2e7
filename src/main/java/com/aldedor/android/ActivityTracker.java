/*
 * Tracks the foreground activity and detects a return from the background. Create, start and
 * resume store the activity and pause clears it; a TRIM_MEMORY_UI_HIDDEN trim sets a flag that the
 * next resume consumes.
 */
package com.aldedor.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.aldedor.android.activity.SecureBaseActivity;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

	private static boolean uiHidden = false;

	Activity currentActivity;

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		currentActivity = activity;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;

		// Consumed on the first resume after the UI was hidden, so the flag on SecureBaseActivity
		// is raised once per trip to the background.
		if (uiHidden) {
			uiHidden = false;
			SecureBaseActivity.returnedFromBackground = true;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Left null until the next start or resume, so getCurrentActivity yields null while the
		// app is paused.
		currentActivity = null;
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onTrimMemory(int level) {
		// Remember that the app's UI is no longer visible.
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			uiHidden = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {

	}

	@Override
	public void onLowMemory() {

	}
}
