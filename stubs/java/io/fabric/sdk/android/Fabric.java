// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by any registry). No network:
// Fabric.with keeps the kits in memory so the kits' getInstance() find them.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static volatile Fabric sSingleton;

    private final Context mContext;
    private final Map<Class<? extends Kit>, Kit> mKits = new HashMap<>();

    private Fabric(Context context, Kit[] kits) {
        mContext = context;
        for (Kit kit : kits) {
            mKits.put(kit.getClass(), kit);
        }
    }

    /** Initializes Fabric once; later calls return the first instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sSingleton == null) {
            sSingleton = new Fabric(context.getApplicationContext(), kits);
        }
        return sSingleton;
    }

    /** The kit of that class given to with(), or null; throws before Fabric is initialized. */
    public static <T extends Kit> T getKit(Class<T> cls) {
        Fabric fabric = sSingleton;
        if (fabric == null) {
            throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        }
        return cls.cast(fabric.mKits.get(cls));
    }
}
