// Stand-in for Firebase's ComponentFactory, under the decompiled name the components code uses
// (c = ComponentFactory, a(container) = create(container)).
package com.google.firebase.components;

public interface c<T> {
    T a(b_2 container);
}
