/*
 * Extends BaseUser with a main picture string; toString puts that field before BaseUser's text,
 * e.g. OtherUser{mainPic='x' User{...}}.
 */
package com.mitenix.neearly.model;

public class OtherUser extends BaseUser {

    public String mainPic;

    public OtherUser(String name, String email, char gender, byte age, Double lat, Double lng, String mainPic) {
        super(name, email, gender, age, lat, lng);
        this.mainPic = mainPic;
    }

    @Override
    public String toString() {
        return "OtherUser{" +
                "mainPic='" + mainPic + '\'' +
                " " + super.toString() +
                '}';
    }
}
