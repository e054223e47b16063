package com.mitenix.neearly.model2;

/**
 * Mutable pair of chat flags: whether chat is enabled and whether the user is visible.
 */
public class ChatOptions {

    private boolean enabled;
    private boolean visible;

    public ChatOptions(boolean enabled, boolean visible) {
        this.enabled = enabled;
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

}
