// Stand-in for Firebase's events EventHandler, under the decompiled name the components code uses
// (b_2 = EventHandler, a(event) = handle(event)).
package com.google.firebase.b;

public interface b_2<T> {
    void a(a_2<T> event);
}
