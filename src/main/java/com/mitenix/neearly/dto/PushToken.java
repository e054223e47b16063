/*
 * Wraps one token string in a single public field.
 */
package com.mitenix.neearly.dto;

public class PushToken {

    public String token;

    public PushToken(String token) {
        this.token = token;
    }

}
