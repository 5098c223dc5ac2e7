/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.events;

import java.util.concurrent.Executor;

/** Subscribes handlers to events of a type. */
public interface Subscriber {
  <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);

  <T> void subscribe(Class<T> type, EventHandler<? super T> handler);

  <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler);
}
