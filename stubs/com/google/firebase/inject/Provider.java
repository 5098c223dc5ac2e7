/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.inject;

/** Hands out an instance of T, made when first asked for or given up front. */
public interface Provider<T> {
  T get();
}
