/*
 * Carries a username, password and push token, all set once by the constructor.
 */
package com.mitenix.neearly.dto;

public class SignupRequest {

    public String username;
    public String password;
    public PushToken push;

    public SignupRequest(String username, String password, PushToken push) {
        this.username = username;
        this.password = password;
        this.push = push;
    }

}
