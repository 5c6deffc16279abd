package storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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
        Prefs.putPref(context, "plain", "a", null);

        assertEquals("1", Prefs.getPref(context, "plain", "a", "none"));
        assertEquals("2", Prefs.getPref(context, "plain", "b", "none"));
        assertEquals("none", Prefs.getPref(context, "plain", "c", "none"));
    }
}
