/*
 * Adds a push-enabled flag to BaseUser; its protected constructor leaves name, email and
 * coordinates null and gender and age zero.
 */
package com.mitenix.neearly.model;

public class MeUser extends BaseUser {

    public boolean pushEnabled;

    @Override
    public String toString() {
        return "UserMe{" +
                "pushEnabled=" + pushEnabled +
                " " + super.toString() +
                '}';
    }

    protected MeUser() {
        super(null, null, (char)0, (byte)0, null, null);
    }
}
