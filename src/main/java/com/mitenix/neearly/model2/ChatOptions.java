package com.mitenix.neearly.model2;

/**
 * Mutable pair of search filters: whether men and whether women are shown.
 */
public class ChatOptions {

    private boolean men;
    private boolean women;

    public ChatOptions(boolean men, boolean women) {
        this.men = men;
        this.women = women;
    }

    public void setMen(boolean men) {
        this.men = men;
    }

    public boolean isMen() {
        return men;
    }

    public void setWomen(boolean women) {
        this.women = women;
    }

    public boolean isWomen() {
        return women;
    }

}
