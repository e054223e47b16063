/*
 * Extends MeUser with an avatar flag; toString prints both flags before MeUser's text, e.g.
 * pushEnabled=true hasAvatar=false UserMe{...}.
 */
package com.mitenix.neearly.dto;

import com.mitenix.neearly.model.MeUser;

public class MeResponse extends MeUser {

    public boolean hasAvatar;

    @Override
    public String toString() {
        return "MeResponseDTO{" +
                "pushEnabled=" + pushEnabled +
                " hasAvatar=" + hasAvatar +
                " " + super.toString();
    }
}
