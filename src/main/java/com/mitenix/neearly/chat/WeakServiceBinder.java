/*
 * Binder that holds its object only through a WeakReference, so getReference returns null once
 * that object has been garbage-collected.
 */
package com.mitenix.neearly.chat;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class WeakServiceBinder<S> extends Binder {

    private final WeakReference<S> reference;

    public WeakServiceBinder(S reference) {
        this.reference = new WeakReference<>(reference);
    }

    public S getReference() {
        return reference.get();
    }
}
