/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.components;

import java.util.List;

/** Hands the components of one library to the runtime. */
public interface ComponentRegistrar {
  List<Component<?>> getComponents();
}
