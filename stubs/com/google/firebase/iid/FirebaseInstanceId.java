/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

/** Hands out this app instance's push token: one it makes, kept for the life of the process. */
public class FirebaseInstanceId {
  private static FirebaseInstanceId instance;

  /**
   * A random UUID made in this process, unlike Firebase, which gets the token from its server, so
   * getToken there may give null until it arrives.
   */
  private final String token = UUID.randomUUID().toString();

  public static synchronized FirebaseInstanceId getInstance() {
    if (instance == null) {
      instance = new FirebaseInstanceId();
    }
    return instance;
  }

  public String getToken() {
    return token;
  }

  public Task<InstanceIdResult> getInstanceId() {
    return Tasks.forResult(() -> token);
  }
}
