/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Makes its component's instance once, when first asked for. */
final class zzj<T> implements Provider<T> {
  private final ComponentFactory<T> factory;
  private final ComponentContainer container;
  private volatile boolean made;
  private T instance;

  zzj(ComponentFactory<T> factory, ComponentContainer container) {
    this.factory = factory;
    this.container = container;
  }

  @Override
  public T get() {
    if (!made) {
      synchronized (this) {
        if (!made) {
          instance = factory.create(container);
          made = true;
        }
      }
    }
    return instance;
  }
}
