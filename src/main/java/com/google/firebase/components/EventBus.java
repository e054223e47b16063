package com.google.firebase.components;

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

/**
 * Events published before enablePublishingAndFlushPending() is first called are held in
 * pendingEvents and delivered in order by it; after that pendingEvents stays null and events go
 * straight to handlers.
 */
class EventBus implements Subscriber, Publisher {
  private final Executor defaultExecutor;
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap =
      new HashMap<>();
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  EventBus(Executor executor) {
    this.defaultExecutor = executor;
  }

  /**
   * Returns the live entry set of the type's handler map and is iterated outside this lock, so
   * handlers registered meanwhile may or may not be seen.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers =
        handlerMap.get(event.getType());
    if (handlers == null) {
      return Collections.emptySet();
    }

    return handlers.entrySet();
  }

  /**
   * Swaps the queue out under the lock and delivers outside it; any later call finds null and does
   * nothing.
   */
  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> events;
    synchronized (this) {
      if (pendingEvents != null) {
        events = pendingEvents;
        pendingEvents = null;
      } else {
        events = null;
      }
    }

    if (events != null) {
      for (Event<?> event : events) {
        // pendingEvents is now null, so this dispatches directly instead of queueing again.
        publish(event);
      }
    }
  }

  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);

    // While the pending queue still exists, events are only queued and delivered later.
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // Each handler runs on its own executor; a type with no handlers runs nothing.
    for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
      entry.getValue().execute(EventDelivery.of(entry, event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    // Handlers registered without an executor use the one passed to the constructor.
    subscribe(type, defaultExecutor, handler);
  }

  @SuppressWarnings("unchecked") // The handler map stores handlers typed for Object.
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);

    if (!handlerMap.containsKey(type)) {
      handlerMap.put(type, new ConcurrentHashMap<>());
    }

    // Registering the same handler again for a type only replaces its executor, so it still runs
    // once per event.
    handlerMap
        .get(type)
        .put((EventHandler<Object>) handler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlerMap.get(type);
    if (handlers != null) {
      handlers.remove(handler);
    }
  }
}
