/*
 * Two nullable Boolean flags; the no-argument constructor leaves both null, the other sets both.
 */
package com.mitenix.neearly.dto;

public class SeekingPreferences {

    public Boolean mens;
    public Boolean womens;

    public SeekingPreferences() {
    }

    public SeekingPreferences(Boolean mens, Boolean womens) {
        this.mens = mens;
        this.womens = womens;
    }
}
