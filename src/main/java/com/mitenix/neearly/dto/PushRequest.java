/*
 * Wraps one PushToken in a field named push.
 */
package com.mitenix.neearly.dto;

public class PushRequest {

    public PushToken push;

    public PushRequest(PushToken pushToken) {
        this.push = pushToken;
    }

}
