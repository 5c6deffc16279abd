/*
 * Keeps the printer's address and its hotspot location in one private SharedPreferences file.
 * saveAddress writes the key that getDefaultAddress reads. Nothing in this class writes the
 * hotspot key, so getHotspotAddress returns its default until something else stores a value.
 */
package prefs;

import android.content.Context;

/**
 * The printer settings: the address of the last printer picked in the scanner, used when a job
 * names none, and where a network printer sits on its own hotspot.
 */
public class PrinterPrefs {
    private static final String FILE = "printer";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_HOTSPOT = "hotspot";

    public static void saveAddress(Context context, String address) {
        // apply() writes to disk in the background, but the new value can be read from these
        // preferences at once.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_ADDRESS, address).apply();
    }

    public static String getDefaultAddress(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_ADDRESS, "");
    }

    /**
     * "host:port" of a network printer on its own hotspot, 192.168.72.1:9100 unless set.
     */
    public static String getHotspotAddress(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_HOTSPOT, "192.168.72.1:9100");
    }
}
