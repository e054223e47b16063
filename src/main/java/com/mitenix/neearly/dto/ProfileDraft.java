/*
 * Public fields for a name, main picture, gender char and byte age.
 */
package com.mitenix.neearly.dto;

public class ProfileDraft {

    public String name;
    public String mainPic;
    public char gender;
    public byte age;
}
