package prefs;

import android.content.Context;

/**
 * The address of the last printer picked in the scanner, used when a job names none.
 */
public class PrinterPrefs {
    private static final String FILE = "printer";
    private static final String KEY_ADDRESS = "address";

    public static void saveAddress(Context context, String address) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_ADDRESS, address).apply();
    }

    public static String getDefaultAddress(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_ADDRESS, "");
    }
}
