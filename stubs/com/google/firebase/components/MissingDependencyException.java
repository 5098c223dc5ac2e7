/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.components;

/** A required dependency of a component has no provider. */
public class MissingDependencyException extends RuntimeException {
  public MissingDependencyException(String message) {
    super(message);
  }
}
