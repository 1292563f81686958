// Stand-in for android.support.multidex.MultiDexApplication (com.android.support:multidex 1.0.3,
// served only as an AAR). On API 21+ (and on the JVM) the platform loads all dex files itself, so
// nothing needs installing; this stand-in is a plain Application.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
