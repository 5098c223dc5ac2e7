/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.events;

/** An event of a given type. */
public class Event<T> {
  /**
   * Holds only the type; a Firebase Event also carries a payload, given to its constructor and
   * read back with getPayload.
   */
  private final Class<T> type;

  public Event(Class<T> type) {
    this.type = type;
  }

  public Class<T> getType() {
    return type;
  }
}
