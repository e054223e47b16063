/*
 * Names a list of OtherUser values as its own type, adding nothing.
 */
package com.mitenix.neearly.dto;

import java.util.ArrayList;

import com.mitenix.neearly.model.OtherUser;

public class OtherUserList extends ArrayList<OtherUser> {
}
