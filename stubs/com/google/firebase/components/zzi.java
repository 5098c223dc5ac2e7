/*
 * Stand-in for Firebase (not served at this version, and its service cannot be reached here):
 * only the members that the project calls, written for this project.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import java.util.Map;

/** Makes the task that hands one event to one handler. */
final class zzi {
  private zzi() {}

  static Runnable zza(Map.Entry<?, ?> entry, Event<?> event) {
    return () -> zzh.access$3400(entry, event);
  }
}
