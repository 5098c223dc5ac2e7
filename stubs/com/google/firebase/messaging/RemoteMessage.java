/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

/** A push message: its data pairs, taken from the bundle it arrives in. */
public class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    // Every string entry of the bundle is returned here, whereas Firebase leaves out its reserved
    // keys such as from, collapse_key and those starting with google.
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value instanceof String) {
        data.put(key, (String) value);
      }
    }
    return data;
  }

  /** Data messages carry no notification part. */
  public Notification getNotification() {
    return null;
  }

  /** The notification part of a message. */
  public static class Notification {}
}
