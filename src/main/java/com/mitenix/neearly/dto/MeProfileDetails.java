/*
 * Adds a push-enabled flag to BodyRequest, passing the other five profile values to its
 * constructor.
 */
package com.mitenix.neearly.dto;

public class MeProfileDetails extends BodyRequest {

    public boolean pushEnabled;

    public MeProfileDetails(String name, String email, String password, char gender, byte age, boolean pushEnabled) {
        super(name, email, password, gender, age);
        this.pushEnabled = pushEnabled;
    }
}
