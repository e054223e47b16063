/*
 * Holds a single token string, set directly through its public field.
 */
package com.mitenix.neearly.dto;

public class TokenResponse {

    public String token;
}
