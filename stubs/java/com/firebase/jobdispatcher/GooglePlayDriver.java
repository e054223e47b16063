// Stand-in for Firebase JobDispatcher's GooglePlayDriver: the Play services scheduling backend.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
