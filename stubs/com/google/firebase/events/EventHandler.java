/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.events;

/** Called with each event of the type it subscribed to. */
public interface EventHandler<T> {
  void handle(Event<T> event);
}
