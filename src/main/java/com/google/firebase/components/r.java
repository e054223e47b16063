package com.google.firebase.components;

final class r implements com.google.firebase.c.a_2 {
  private final c a;
  private final b_2 b;

  private r(c component, b_2 container) {
    this.a = component;
    this.b = container;
  }

  public static com.google.firebase.c.a_2 a(c component, b_2 container) {
    return new r(component, container);
  }

  @Override
  public final Object a() {
    return this.a.a(this.b);
  }
}
