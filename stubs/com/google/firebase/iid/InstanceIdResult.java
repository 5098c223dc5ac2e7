/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.iid;

/** The instance id's token. */
public interface InstanceIdResult {
  String getToken();
}
