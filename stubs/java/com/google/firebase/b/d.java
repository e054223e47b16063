// Stand-in for Firebase's events Publisher, under the decompiled name the components code uses
// (d = Publisher, a(event) = publish(event)).
package com.google.firebase.b;

public interface d {
    void a(a_2<?> event);
}
