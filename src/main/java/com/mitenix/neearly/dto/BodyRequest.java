package com.mitenix.neearly.dto;

/**
 * Account body used by register and, through MeProfileDetails, by the profile update.
 */
public class BodyRequest {

    public String name;
    public String email;
    public String password;
    /**
     * Sent as a single character.
     */
    public char gender;
    /**
     * A byte holds -128 to 127, so callers cast the age down to it.
     */
    public byte age;

    public BodyRequest(String name, String email, String password, char gender, byte age) {
        this.name = name;
        this.email = email;
        this.password = password;
        this.gender = gender;
        this.age = age;
    }
}
