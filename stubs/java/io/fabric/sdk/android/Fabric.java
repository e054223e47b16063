// Stand-in for Fabric: starts the given kits once per process and keeps them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Fabric {
    private static Fabric singleton;

    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    /** Starts the kits; later calls, once kits are running, are ignored, as with the real one. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            Context app = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            Fabric fabric = new Fabric();
            for (Kit kit : kits) {
                kit.onStart(app);
                fabric.kits.add(kit);
                Log.d("Fabric", "Initialized kit " + kit.getClass().getName());
            }
            singleton = fabric;
        }
        return singleton;
    }

    /** The started kit of the class, or null when Fabric or that kit was not started. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        // Unlike Fabric, which throws when getKit runs before with, this stub returns null.
        if (singleton != null) {
            for (Kit kit : singleton.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }
}
