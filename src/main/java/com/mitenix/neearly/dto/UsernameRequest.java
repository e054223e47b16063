/*
 * Wraps one username string, set by the constructor.
 */
package com.mitenix.neearly.dto;

public class UsernameRequest {

    public String username;

    public UsernameRequest(String username) {
        this.username = username;
    }

}
