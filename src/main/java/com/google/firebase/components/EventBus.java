package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Events published before a() is first called are held in b and delivered in order by a(); after
 * that b stays null and events go straight to handlers.
 */
class EventBus implements com.google.firebase.b.c, com.google.firebase.b.d {
  private final Executor c;
  private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.b.b_2<Object>, Executor>> a =
      new HashMap<>();
  private Queue<com.google.firebase.b.a_2<?>> b = new ArrayDeque<>();

  EventBus(Executor executor) {
    this.c = executor;
  }

  /**
   * Returns the live entry set of the type's handler map and is iterated outside this lock, so
   * handlers registered meanwhile may or may not be seen.
   */
  private synchronized Set<Map.Entry<com.google.firebase.b.b_2<Object>, Executor>> b(
      com.google.firebase.b.a_2<?> event) {
    ConcurrentHashMap<com.google.firebase.b.b_2<Object>, Executor> handlers =
        a.get(event.a());
    if (handlers == null) {
      return Collections.emptySet();
    }

    return handlers.entrySet();
  }

  /**
   * Swaps the queue out under the lock and delivers outside it; any later call finds null and does
   * nothing.
   */
  final void a() {
    Queue<com.google.firebase.b.a_2<?>> events;
    synchronized (this) {
      if (b != null) {
        events = b;
        b = null;
      } else {
        events = null;
      }
    }

    if (events != null) {
      for (com.google.firebase.b.a_2<?> event : events) {
        // b is now null, so this dispatches directly instead of queueing again.
        a(event);
      }
    }
  }

  public void a(com.google.firebase.b.a_2<?> event) {
    com.google.android.gms.common.internal.r.a(event);

    // While the pending queue still exists, events are only queued; a() delivers them later.
    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    // Each handler runs on its own executor; a type with no handlers runs nothing.
    for (Map.Entry<com.google.firebase.b.b_2<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(p.a(entry, event));
    }
  }

  @Override
  public <T> void a(Class<T> type, com.google.firebase.b.b_2<? super T> handler) {
    // Handlers registered without an executor use the one passed to the constructor.
    a(type, c, handler);
  }

  @SuppressWarnings("unchecked") // The handler map stores handlers typed for Object.
  public synchronized <T> void a(
      Class<T> type, Executor executor, com.google.firebase.b.b_2<? super T> handler) {
    com.google.android.gms.common.internal.r.a(type);
    com.google.android.gms.common.internal.r.a(handler);
    com.google.android.gms.common.internal.r.a(executor);

    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }

    // Registering the same handler again for a type only replaces its executor, so it still runs
    // once per event.
    a
        .get(type)
        .put((com.google.firebase.b.b_2<Object>) handler, executor);
  }
}
