/*
 * Handles Firebase instance ID token refreshes by calling setApnsToken on the application's shared
 * network manager.
 */
package com.aldedor.android.keepitcore.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.aldedor.android.KeepitApplication;

public class KeepitFirebaseInstanceIDService extends FirebaseInstanceIdService {

  @Override
  public void onTokenRefresh() {
    KeepitApplication.getInstance().getNetworkManager().setApnsToken();
  }
}
