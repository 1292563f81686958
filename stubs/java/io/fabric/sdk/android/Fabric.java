// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by any registry). No network:
// Fabric.with keeps the kits in memory so the kits' getInstance() find them.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    /** The kits given to the first with(), by class; null until then. */
    private static Map<Class<? extends Kit>, Kit> sKits;

    private Fabric() {
    }

    /** Keeps the kits of the first call; later calls change nothing. */
    public static synchronized void with(Context context, Kit... kits) {
        if (sKits == null) {
            sKits = new HashMap<>();
            for (Kit kit : kits) {
                sKits.put(kit.getClass(), kit);
            }
        }
    }

    /** The kit of that class given to with(), or null; before with() it is an error of the caller. */
    public static synchronized <T extends Kit> T getKit(Class<T> cls) {
        if (sKits == null) {
            throw new IllegalStateException(cls.getSimpleName() + " asked for before Fabric.with");
        }
        return cls.cast(sKits.get(cls));
    }
}
