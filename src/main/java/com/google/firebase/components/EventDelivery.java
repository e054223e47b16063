/*
 * Wraps one delivery of an event as a Runnable, so an executor can later hand the event to the
 * handler held in a map entry's key.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;

final class EventDelivery implements Runnable {
  private final Map.Entry entry;
  private final Event event;

  private EventDelivery(Map.Entry entry, Event event) {
    this.entry = entry;
    this.event = event;
  }

  public static Runnable of(Map.Entry entry, Event event) {
    return new EventDelivery(entry, event);
  }

  /**
   * Only the entry's key is read, cast to EventHandler; the entry's value plays no part in
   * delivery.
   */
  @Override
  public final void run() {
    ((EventHandler) entry.getKey()).handle(event);
  }
}
