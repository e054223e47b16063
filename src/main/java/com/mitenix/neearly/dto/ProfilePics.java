/*
 * Holds a list of picture strings that starts empty rather than null.
 */
package com.mitenix.neearly.dto;

import java.util.ArrayList;

public class ProfilePics {

    /** array of pictures **/
    public ArrayList<String> pics = new ArrayList<String>();
}
