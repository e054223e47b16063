package com.google.firebase.components;

/**
 * Computes the value on the first a() call and caches it; the sentinel lets a null result be
 * cached too.
 */
final class q<T> implements com.google.firebase.c.a_2<T> {
  private static final Object a = new Object();
  private volatile Object b = a;
  private volatile com.google.firebase.c.a_2<T> c;

  q(c<T> component, b_2 componentContainer) {
    this.c = r.a(component, componentContainer);
  }

  @Override
  public final T a() {
    Object result = this.b;
    if (result == a) {
      synchronized (this) {
        if ((result = this.b) == a) {
          result = this.c.a();
          this.b = result;
          // Dropped once used; if c.a() throws, b keeps the sentinel and the next call retries.
          this.c = null;
        }
      }
    }

    return (T) result;
  }
}
