/*
 * Stores one device string in private shared preferences: record overwrites it, and getSerialPort
 * reads it back whatever kind of scale wrote it.
 */
package history;

import android.content.Context;
import android.content.SharedPreferences;

import cc.dormerex.lib_weight.WeightHelper;

/**
 * Remembers the last scale device used, in the app's preferences: the Bluetooth scale's address
 * once it connected, or the serial port a ZQEB balance was set to.
 */
public abstract class DeviceRecorder {
    private static final String PREFS_NAME = "weight_device";
    private static final String KEY_DEVICE = "device";

    private static SharedPreferences prefs() {
        return WeightHelper.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void record(String device) {
        // apply writes to disk in the background, but a following read already sees the new value.
        // A null device removes the key, so later reads give the default again.
        prefs().edit().putString(KEY_DEVICE, device).apply();
    }

    /**
     * The last device recorded, "" before any.
     */
    public static String getSerialPort() {
        return prefs().getString(KEY_DEVICE, "");
    }
}
