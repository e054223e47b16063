// Stand-in for Google Play services' internal Preconditions, under the decompiled name the
// firebase components code calls it by (r.a = checkNotNull).
package com.google.android.gms.common.internal;

public final class r {
    private r() {
    }

    /** Returns obj, or throws NullPointerException when it is null. */
    public static <T> T a(T obj) {
        if (obj == null) {
            throw new NullPointerException("null reference");
        }
        return obj;
    }
}
