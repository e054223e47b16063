/*
 * Pairs a Facebook token with a push token in public fields.
 */
package com.mitenix.neearly.dto;

public class FacebookLoginRequest {

    public String fbToken;
    public PushToken push;

    public FacebookLoginRequest(String fbToken, PushToken push) {
        this.fbToken = fbToken;
        this.push = push;
    }

}
