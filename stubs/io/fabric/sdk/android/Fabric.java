// Stand-in for Fabric's io.fabric.sdk.android.Fabric: starts the kits it is given (once per kit class).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {
    private static Fabric singleton;

    private final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<>();

    private Fabric() { }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        for (Kit kit : kits) {
            if (!singleton.kits.containsKey(kit.getClass())) {
                singleton.kits.put(kit.getClass(), kit);
                // Kits start synchronously on the caller's thread in this stub, while Fabric
                // itself runs kit initialisation in the background.
                kit.onStart(context.getApplicationContext() != null ? context.getApplicationContext() : context);
                Log.i("Fabric", "Initialized " + kit.getClass().getName());
            }
        }
        return singleton;
    }

}
