/*
 * Helpers for string values in private SharedPreferences files named by the caller. A null value
 * or map makes a write do nothing, and a read returns the caller's default when the key is absent.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public abstract class Prefs {
    public static void putPref(Context context, String prefName, String key, String value) {
        if (value == null) {
            return;
        }
        // commit() writes synchronously, and its result is ignored.
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static void putPrefs(Context context, String prefName, Map<String, String> map) {
        if (map == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            // All entries go through one editor and are saved by a single commit, so they are
            // stored together.
            for (String key : map.keySet()) {
                editor.putString(key, map.get(key));
            }
            // Like putPref, it commits synchronously and ignores whether the commit succeeded.
            editor.commit();
        }
    }

    public static String getPref(Context context, String prefName, String key, String defValue) {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }
}
