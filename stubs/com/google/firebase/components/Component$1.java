/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Orders components so that each comes after the components it depends on. */
final class Component$1 {
  private Component$1() {}

  /** Returns the components in dependency order; throws if their dependencies form a cycle. */
  static List<Component<?>> zza(List<Component<?>> components) {
    Map<Class<?>, zzg> byInterface = new HashMap<>();
    List<zzg> nodes = new ArrayList<>();
    for (Component<?> component : components) {
      zzg node = new zzg(component);
      nodes.add(node);
      for (Class<?> anInterface : component.zza()) {
        byInterface.put(anInterface, node);
      }
    }
    for (zzg node : nodes) {
      for (Dependency dependency : node.zzb().zzb()) {
        zzg dependsOn = byInterface.get(dependency.zza());
        if (dependsOn != null) {
          node.zzb(dependsOn);
          dependsOn.zza(node);
        }
      }
    }
    Deque<zzg> ready = new ArrayDeque<>();
    for (zzg node : nodes) {
      if (node.zzc()) {
        ready.add(node);
      }
    }
    List<Component<?>> sorted = new ArrayList<>();
    while (!ready.isEmpty()) {
      zzg node = ready.remove();
      sorted.add(node.zzb());
      for (zzg dependent : node.zza()) {
        dependent.zzc(node);
        if (dependent.zzc()) {
          ready.add(dependent);
        }
      }
    }
    if (sorted.size() != nodes.size()) {
      throw new IllegalStateException("Dependency cycle among components");
    }
    return sorted;
  }
}
