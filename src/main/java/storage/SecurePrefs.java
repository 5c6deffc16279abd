/*
 * Reads and writes string preferences encrypted with Codec's default key. Both methods hold the
 * SecurePrefs class lock, so a read never overlaps a write made through this class.
 */
package storage;

import android.content.Context;

import android.text.TextUtils;
import c4.Codec;

import java.util.HashMap;
import java.util.Map;

public abstract class SecurePrefs {
    public static String readSecurePref(Context context, String prefName, String prefKey) {
        synchronized (SecurePrefs.class) {
            // A null context or an empty name or key gives null without touching storage.
            if (context == null || TextUtils.isEmpty(prefName) || TextUtils.isEmpty(prefKey)) {
                return null;
            }
            try {
                String encryptedValue = Prefs.getPref(context, prefName, prefKey, "");
                // A missing key reads as an empty string, so it gives null just as an empty stored
                // value does; any decryption failure also gives null.
                return TextUtils.isEmpty(encryptedValue) ? null : Codec.decrypt(Codec.defaultKey(), encryptedValue);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    public static void writeSecurePref(Context context, String prefName, String prefKey, String prefValue) {
        synchronized (SecurePrefs.class) {
            // Follows the same rules as PrefsWriter: bad arguments skip the write, and failures
            // are swallowed.
            if (TextUtils.isEmpty(prefName) || TextUtils.isEmpty(prefKey) || context == null) {
                return;
            }
            try {
                String encryptedValue = Codec.encrypt(Codec.defaultKey(), prefValue);
                Map<String, String> map = new HashMap<String, String>();
                map.put(prefKey, encryptedValue);
                Prefs.putPrefs(context, prefName, map);
            } catch (Throwable ignored) {
            }
        }
    }
}
