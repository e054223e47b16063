// Stand-in for Crashlytics: the crash reporting kit started with Fabric.with. Its static setters
// go to the started kit's core; before Fabric starts it they are only logged.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static void setUserEmail(String email) {
        // Before Fabric.with starts the kit, these setters only log a warning and drop the value
        // in this stub, unlike Crashlytics, which throws IllegalStateException.
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit != null) {
            kit.core.setUserEmail(email);
        } else {
            Log.w("Crashlytics", "setUserEmail before Fabric.with(Crashlytics): ignored");
        }
    }

    public static void setUserName(String name) {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit != null) {
            kit.core.setUserName(name);
        } else {
            Log.w("Crashlytics", "setUserName before Fabric.with(Crashlytics): ignored");
        }
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            if (core == null) {
                throw new NullPointerException("CrashlyticsCore Kit must not be null.");
            }
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
