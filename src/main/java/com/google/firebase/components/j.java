package com.google.firebase.components;

// Factory that always hands out the same instance.
final class j implements c {
  private final Object a;

  private j(Object value) {
    this.a = value;
  }

  public static c a(Object value) {
    return new j(value);
  }

  /**
   * The container argument is ignored, so every call returns the same object given to a(Object).
   */
  @Override
  public final Object a(b_2 componentContainer) {
    return a;
  }
}
