/*
 * Two device queries: whether location is switched on, and who made the device.
 */
package util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.location.LocationManagerCompat;

import java.util.Locale;

public class LocationUtils {
    /**
     * Whether the system's location service is switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A device with no location service answers false.
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    /**
     * The device maker in lower case, such as "huawei".
     */
    public static String getVendor(Context context) {
        // The context is not used. Locale.ROOT makes the lowercasing the same whatever the
        // device's language.
        return Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    }
}
