/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** A provided instance, the interfaces it is provided under, and what it depends on. */
public final class Component<T> {
  private final Set<Class<? super T>> providedInterfaces;
  private final Set<Dependency> dependencies;
  private final ComponentFactory<T> factory;
  private final boolean alwaysEager;
  private final boolean eagerInDefaultApp;

  public Component(Set<Class<? super T>> providedInterfaces, Set<Dependency> dependencies,
      ComponentFactory<T> factory, boolean alwaysEager, boolean eagerInDefaultApp) {
    this.providedInterfaces = Collections.unmodifiableSet(providedInterfaces);
    this.dependencies = Collections.unmodifiableSet(dependencies);
    this.factory = factory;
    this.alwaysEager = alwaysEager;
    this.eagerInDefaultApp = eagerInDefaultApp;
  }

  /** A component that hands out the given instance under its class and the further interfaces. */
  @SafeVarargs
  public static <T> Component<T> of(T instance, Class<T> anInterface,
      Class<? super T>... additionalInterfaces) {
    Set<Class<? super T>> interfaces = new LinkedHashSet<>();
    interfaces.add(anInterface);
    interfaces.addAll(Arrays.asList(additionalInterfaces));
    return new Component<>(interfaces, Collections.<Dependency>emptySet(),
        new InstanceFactory<>(instance), false, false);
  }

  /** The interfaces this component is provided under. */
  public Set<Class<? super T>> zza() {
    return providedInterfaces;
  }

  /** The dependencies of this component. */
  public Set<Dependency> zzb() {
    return dependencies;
  }

  /** The factory that makes the instance. */
  public ComponentFactory<T> zzc() {
    return factory;
  }

  /** Whether the instance is always made at start. */
  public boolean zze() {
    return alwaysEager;
  }

  /** Whether the instance is made at start in the default app. */
  public boolean zzf() {
    return eagerInDefaultApp;
  }

  @Override
  public String toString() {
    return "Component" + providedInterfaces;
  }

  private static final class InstanceFactory<T> implements ComponentFactory<T> {
    private final T instance;

    InstanceFactory(T instance) {
      this.instance = instance;
    }

    @Override
    public T create(ComponentContainer container) {
      return instance;
    }
  }
}
