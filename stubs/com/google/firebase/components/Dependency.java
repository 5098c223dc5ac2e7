/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.components;

/** A component's dependency on an interface, required or optional. */
public final class Dependency {
  private final Class<?> anInterface;
  private final boolean required;

  public Dependency(Class<?> anInterface, boolean required) {
    this.anInterface = anInterface;
    this.required = required;
  }

  /** The interface depended on. */
  public Class<?> zza() {
    return anInterface;
  }

  /** Whether the interface must have a provider. */
  public boolean zzb() {
    return required;
  }

  @Override
  public String toString() {
    return anInterface.getName() + (required ? " (required)" : " (optional)");
  }
}
