/*
 * Adapts a component factory to the Provider interface: each get() calls the factory again with
 * the container stored at creation, so this class caches nothing.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class FactoryProvider implements Provider {
  private final ComponentFactory component;
  private final ComponentContainer container;

  private FactoryProvider(ComponentFactory component, ComponentContainer container) {
    this.component = component;
    this.container = container;
  }

  public static Provider of(ComponentFactory component, ComponentContainer container) {
    return new FactoryProvider(component, container);
  }

  @Override
  public final Object get() {
    return this.component.create(this.container);
  }
}
