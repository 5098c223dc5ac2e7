/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** A container whose get() goes through its providers. */
abstract class zza implements ComponentContainer {
  @Override
  public <T> T get(Class<T> anInterface) {
    Provider<T> provider = getProvider(anInterface);
    return provider == null ? null : provider.get();
  }
}
