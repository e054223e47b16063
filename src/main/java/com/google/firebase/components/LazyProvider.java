package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Computes the value on the first get() call and caches it; the sentinel lets a null result be
 * cached too.
 */
final class LazyProvider<T> implements Provider<T> {
  private static final Object UNINITIALIZED = new Object();
  /**
   * volatile so a reader outside the lock never sees a partly published value.
   */
  private volatile Object instance = UNINITIALIZED;
  private volatile Provider<T> provider;

  LazyProvider(ComponentFactory<T> component, ComponentContainer componentContainer) {
    this.provider = FactoryProvider.of(component, componentContainer);
  }

  @Override
  public final T get() {
    Object result = this.instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        // Read again under the lock, because another thread may have filled instance while this
        // one waited; the factory runs at most once.
        if ((result = this.instance) == UNINITIALIZED) {
          result = this.provider.get();
          this.instance = result;
          // Dropped once used; if provider.get() throws, instance keeps the sentinel and the next
          // call retries.
          this.provider = null;
        }
      }
    }

    return (T) result;
  }
}
