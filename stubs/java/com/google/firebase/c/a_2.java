// Stand-in for Firebase's inject Provider, under the decompiled name the components code uses
// (a_2 = Provider, a() = get()).
package com.google.firebase.c;

public interface a_2<T> {
    T a();
}
