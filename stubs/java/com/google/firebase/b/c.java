// Stand-in for Firebase's events Subscriber, under the decompiled name the components code uses
// (c = Subscriber, a(type, handler) / a(type, executor, handler) = subscribe).
package com.google.firebase.b;

import java.util.concurrent.Executor;

public interface c {
    /** Handles events of the type on the subscriber's default executor. */
    <T> void a(Class<T> type, b_2<? super T> handler);

    /** Handles events of the type on the executor. */
    <T> void a(Class<T> type, Executor executor, b_2<? super T> handler);
}
