package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/** Runtime for components. */
public final class zzf extends zza {
  /** Providers keyed by every interface they provide. */
  private final Map<Class<?>, zzj<?>> zzb = new HashMap<>();
  /** All registered components. */
  private final List<Component<?>> zza;
  /** The event bus used for dispatching events. */
  private final zzh zzc;

  @Override
  public final <T> Provider<T> getProvider(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Returns null when no component provides the interface. The cast is unchecked, so a wrong
    // type fails only where the result is used.
    return (Provider<T>) zzb.get(anInterface);
  }

  /**
   * Constructs a container with the (list of components x list of registers) + eagerComponents as
   * solid components for discovery.
   *
   * @param executor {@link Executor} that will be used for dispatching all the events.
   * @param registrars discovered registers, explicitly registered.
   * @param eagerComponents additional components to register statically.
   */
  public zzf(
      Executor executor,
      Iterable<ComponentRegistrar> registrars,
      Component<?>... eagerComponents) {
    // The bus has to exist first because it is registered as a component ahead of every
    // registrar's components.
    this.zzc = new zzh(executor);
    List<Component<?>> processedComponents = new ArrayList<>();
    // Makes the event bus itself available as a component.
    processedComponents.add(
        Component.of(
            zzc, zzh.class, Subscriber.class, Publisher.class));
    for (ComponentRegistrar registrar : registrars) {
      processedComponents.addAll(registrar.getComponents());
    }
    Collections.addAll(processedComponents, eagerComponents);
    // The list is frozen here, so registration, the dependency check and eager instantiation all
    // see the same set.
    this.zza = Collections.unmodifiableList(Component$1.zza(processedComponents));
    for (Component<?> component : zza) {
      zza(component);
    }
    // This runs only after every provider is registered, so a dependency on a component listed
    // later still counts as met.
    zza();
  }

  /**
   * Processes current set of components and eagerly instantiates those that are necessary to
   * instantiate. This includes components that should be instantiated by default and not marked as
   * lazy.
   *
   * @param defaultCreationEagerly specifies if the components without explicit eager/lazy options
   *     should be considered for instantiation.
   */
  public final void zza(boolean defaultCreationEagerly) {
    for (Component<?> component : zza) {
      if (component.zze()
          || (component.zzf() && defaultCreationEagerly)) {
        // Every listed interface maps to the same provider, so fetching through the first is
        // enough. An empty interface set would throw NoSuchElementException here.
        this.get(component.zza().iterator().next());
      }
    }
    // Queued events are flushed only after eager instantiation, so handlers subscribed during
    // creation still receive them.
    zzc.zza();
  }

  /** Registers one provider for the component under each of its interfaces. */
  private <T> void zza(Component<T> component) {
    zzj<T> provider =
        new zzj<>(
            component.zzc(),
            new zzl(component, this));
    for (Class<? super T> intf : component.zza()) {
      // A later component listing the same interface replaces the earlier provider.
      zzb.put(intf, provider);
    }
  }

  /** Throws if a required dependency of any component has no provider. */
  private void zza() {
    for (Component<?> component : zza) {
      for (Dependency dependency : component.zzb()) {
        // Dependencies whose zzb() is false are skipped and may have no provider.
        if (dependency.zzb() && !zzb.containsKey(dependency.zza())) {
          throw new MissingDependencyException(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.zza()));
        }
      }
    }
  }
}
