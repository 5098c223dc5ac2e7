package com.google.firebase.components;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a {@link Component} inside the dependency graph.
 */
final class zzg {
  /** Nodes that depend on this one. */
  private final Set<zzg> zzb;
  /** Nodes this one depends on. */
  private final Set<zzg> zzc;
  private final Component<?> zza;

  zzg(Component<?> component) {
    // Hash sets store a node added twice only once.
    zzb = new HashSet<>();
    zzc = new HashSet<>();
    this.zza = component;
  }

  /** Adds a node that depends on this one. */
  final void zza(zzg node) {
    zzb.add(node);
  }

  /** Adds a node this one depends on. */
  final void zzb(zzg node) {
    zzc.add(node);
  }

  /** Removes a node this one depends on. */
  final void zzc(zzg node) {
    // Only this node's set shrinks. The other node's set of dependents still holds this node.
    zzc.remove(node);
  }

  /** Returns the nodes that depend on this one. */
  final Set<zzg> zza() {
    // Returns the live set rather than a copy, so changes made through it alter this node.
    return zzb;
  }

  /** Whether no node depends on this one. */
  final boolean zzd() {
    return zzb.isEmpty();
  }

  /** Whether this node depends on no other node. */
  final boolean zzc() {
    return zzc.isEmpty();
  }

  final Component<?> zzb() {
    return zza;
  }
}
