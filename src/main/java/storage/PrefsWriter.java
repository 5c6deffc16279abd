/*
 * Encrypts a value with Codec's default key and stores it through Prefs. Empty names or keys or a
 * null context skip the write, and any Throwable is swallowed.
 */
package storage;

import android.content.Context;

import android.text.TextUtils;
import c4.Codec;

import java.util.HashMap;
import java.util.Map;

public abstract class PrefsWriter {
    /**
     * The lock is PrefsWriter.class, not SecurePrefs.class, so this does not exclude writes made
     * through SecurePrefs.
     */
    public synchronized static void writeEncryptedPref(Context context, String prefName, String prefKey, String prefValue) {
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
