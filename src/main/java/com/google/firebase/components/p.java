package com.google.firebase.components;

import java.util.Map;

/**
 * Calls the handler stored as the entry's key with the event; the entry's executor value is not
 * read here.
 */
final class p implements Runnable {
  private final Map.Entry a;
  private final com.google.firebase.b.a_2 b;

  private p(Map.Entry entry, com.google.firebase.b.a_2 event) {
    this.a = entry;
    this.b = event;
  }

  public static Runnable a(Map.Entry entry, com.google.firebase.b.a_2 event) {
    return new p(entry, event);
  }

  @Override
  public final void run() {
    ((com.google.firebase.b.b_2) a.getKey()).a(b);
  }
}
