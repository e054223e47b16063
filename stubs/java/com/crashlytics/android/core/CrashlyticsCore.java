// Stand-in for Crashlytics' CrashlyticsCore: crash reporting's core kit. Here nothing is reported;
// it only logs and keeps the user it is told about.
package com.crashlytics.android.core;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    private final boolean disabled;
    private String userEmail;
    private String userName;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    /** Kept with the next crash report; ignored when disabled. */
    public void setUserEmail(String email) {
        if (!disabled) {
            userEmail = email;
            Log.d("CrashlyticsCore", "user email: " + email);
        }
    }

    /** Kept with the next crash report; ignored when disabled. */
    public void setUserName(String name) {
        if (!disabled) {
            userName = name;
            Log.d("CrashlyticsCore", "user name: " + name);
        }
    }

    public static class Builder {
        private boolean disabled;

        /** A disabled core reports nothing. */
        public Builder disabled(boolean isDisabled) {
            this.disabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
