package com.google.firebase.components;

// Factory that always hands out the same instance.
final class InstanceFactory implements ComponentFactory {
  /**
   * Stored as given, so a null value is returned by every create call.
   */
  private final Object instance;

  private InstanceFactory(Object value) {
    this.instance = value;
  }

  public static ComponentFactory of(Object value) {
    return new InstanceFactory(value);
  }

  /**
   * The container argument is ignored, so every call returns the same object given to of(Object).
   */
  @Override
  public final Object create(ComponentContainer componentContainer) {
    return instance;
  }
}
