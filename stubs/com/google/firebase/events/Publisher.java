/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.events;

/** Publishes events to the handlers subscribed to their type. */
public interface Publisher {
  void publish(Event<?> event);
}
