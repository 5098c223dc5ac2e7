/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.components;

/** Makes a component's instance from the container that holds its dependencies. */
public interface ComponentFactory<T> {
  T create(ComponentContainer container);
}
