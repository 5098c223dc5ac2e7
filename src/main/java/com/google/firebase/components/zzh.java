/*
 * Event bus that holds published events until delivery is switched on, then runs them on the
 * handlers subscribed to their exact type. Handlers are kept per type with their executors under
 * the instance lock; zza() drains the queue once and nulls it, after which publish dispatches at
 * once.
 */
package com.google.firebase.components;

import androidx.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {

  /** Handlers and their executors, keyed by event type. */
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza =
      new HashMap<>();

  /** Events published before delivery started; null once they have been delivered. */
  @GuardedBy("this")
  private Queue<Event<?>> zzb = new ArrayDeque<>();

  /* default */ zzh(Executor defaultExecutor) {
    this.zzc = defaultExecutor;
  }

  /** Executor used when a subscriber gives none. */
  private final Executor zzc;

  /** Returns the handlers subscribed to the event's type. */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> zza(Event<?> event) {
    // Lookup is by the exact event type, so handlers registered for a supertype of it are not
    // found.
    Map<EventHandler<Object>, Executor> handlers = zza.get(event.getType());
    if (handlers == null) {
      return Collections.emptySet();
    }
    // The live entry set is returned; ConcurrentHashMap's weakly consistent iteration lets publish
    // walk it outside the lock while subscriptions change.
    return handlers.entrySet();
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, zzc, handler);
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!zza.containsKey(type)) {
      zza.put(type, new ConcurrentHashMap<EventHandler<Object>, Executor>());
    }
    // A handler already subscribed to this type keeps one entry, with its executor replaced by the
    // new one.
    zza.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if (!zza.containsKey(type)) {
      return;
    }
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = zza.get(type);
    handlers.remove(handler);
    if (handlers.isEmpty()) {
      zza.remove(type);
    }
  }

  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      // Queue while delivery has not started; handlers are not called for these events until zza()
      // runs.
      if (zzb != null) {
        zzb.add(event);
        return;
      }
    }

    for (final Map.Entry<EventHandler<Object>, Executor> handlerEntry : zza(event)) {
      // Each handler runs on the executor it subscribed with, or on the default one.
      handlerEntry.getValue().execute(zzi.zza(handlerEntry, event));
    }
  }

  /** Delivers the events queued so far and stops queueing. */
  final void zza() {
    Queue<Event<?>> events = null;
    synchronized (this) {
      if (zzb != null) {
        events = zzb;
        // Nulling the queue under the lock makes publish below dispatch instead of re-queueing,
        // and makes a second call do nothing.
        zzb = null;
      }
    }
    if (events != null) {
      for (Event<?> event : events) {
        publish(event);
      }
    }
  }

  /** Hands the event to the entry's handler. */
  static void access$3400(Map.Entry entry, Event event) {
    ((EventHandler) entry.getKey()).handle(event);
  }
}
