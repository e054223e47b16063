/*
 * Owns the one Volley RequestQueue, created from the given context. ApiClient queues its requests
 * here and shares the same queue with its image loader.
 */
package com.mitenix.neearly.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {
    private final RequestQueue queue;

    public RequestManager(final Context context) {
        queue = Volley.newRequestQueue(context);
    }

    public RequestQueue getQueue() {
        return queue;
    }

    public <T> void addToQueue(Request<T> request) {
        queue.add(request);
    }
}
