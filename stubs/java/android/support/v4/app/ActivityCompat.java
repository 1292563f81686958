// Stand-in for android.support.v4.app.ActivityCompat of the Android Support Library
// (support-compat 28.0.0, served only as an AAR). Only the members the app calls;
// checkSelfPermission comes from ContextCompat, which this class extends.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    protected ActivityCompat() {
    }

    /** Hands on to Activity.requestPermissions; the result arrives in onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
