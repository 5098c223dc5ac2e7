/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;
import java.util.HashSet;
import java.util.Set;

/** Lets a component's factory reach only the interfaces that the component depends on. */
final class zzl extends zza {
  private final Set<Class<?>> allowed = new HashSet<>();
  private final Component<?> component;
  private final ComponentContainer delegate;

  zzl(Component<?> component, ComponentContainer delegate) {
    this.component = component;
    this.delegate = delegate;
    for (Dependency dependency : component.zzb()) {
      allowed.add(dependency.zza());
    }
  }

  @Override
  public <T> Provider<T> getProvider(Class<T> anInterface) {
    if (!allowed.contains(anInterface)) {
      throw new IllegalArgumentException(
          component + " did not declare a dependency on " + anInterface.getName());
    }
    return delegate.getProvider(anInterface);
  }
}
