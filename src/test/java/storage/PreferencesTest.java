/*
 * Covers Prefs, which stores plain strings in a named preferences file, and SecurePrefs with
 * PrefsWriter, which store encrypted values in such a file. Reading a secure value decrypts it and
 * gives null for anything that does not decrypt.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import c4.Codec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void plainPreferencesAreStoredTogetherAndNullIsSkipped() {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("a", "1");
        map.put("b", "2");
        Prefs.putPrefs(context, "plain", map);
        // Putting null leaves the earlier value in place rather than removing it.
        Prefs.putPref(context, "plain", "a", null);

        assertEquals("1", Prefs.getPref(context, "plain", "a", "none"));
        assertEquals("2", Prefs.getPref(context, "plain", "b", "none"));
        assertEquals("none", Prefs.getPref(context, "plain", "c", "none"));
    }

    @Test
    public void encryptedPreferencesAreReadBackAndAWrongValueReadsAsNull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrefsWriter.writeEncryptedPref(context, "secure", "token", "abc-123");
        // Values from either writer decrypt through readSecurePref, so both use one format.
        SecurePrefs.writeSecurePref(context, "secure", "user", "张三");

        // The raw stored text is not the plain value.
        assertNotEquals("abc-123", Prefs.getPref(context, "secure", "token", null));
        assertEquals("abc-123", SecurePrefs.readSecurePref(context, "secure", "token"));
        assertEquals("张三", SecurePrefs.readSecurePref(context, "secure", "user"));

        Prefs.putPref(context, "secure", "plain", "abc-123");
        // A plain value and one encrypted with another key both read as null, like a missing key.
        Prefs.putPref(context, "secure", "otherKey", Codec.encrypt("another key", "abc-123"));
        assertNull(SecurePrefs.readSecurePref(context, "secure", "plain"));
        assertNull(SecurePrefs.readSecurePref(context, "secure", "otherKey"));
        assertNull(SecurePrefs.readSecurePref(context, "secure", "missing"));
    }
}
