/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Looks up the instances that components provide. */
public interface ComponentContainer {
  <T> T get(Class<T> anInterface);

  <T> Provider<T> getProvider(Class<T> anInterface);
}
