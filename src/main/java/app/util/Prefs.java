/*
 * Reads and writes the preferences file named after the package plus "_preferences", the name
 * Android uses for an app's default preferences.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed values in the app's default preferences.
 */
public abstract class Prefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The stored value as it was put (Long for a long), or defValue when none is stored.
     */
    public static Object get(Context context, String key, Object defValue) {
        // getAll keeps each value's stored type, so a key written by put comes back as a Long and
        // the caller must cast it.
        Object value = prefs(context).getAll().get(key);
        return value != null ? value : defValue;
    }

    public static void put(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
