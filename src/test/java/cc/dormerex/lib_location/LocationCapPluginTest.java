/*
 * Checks the location plugin end to end. Positions fed through host.run reach the page as replies
 * carrying coords, and a watch keeps replying under its call's callbackId until it is cleared.
 * Errors come back when location is off or when a watch id is missing.
 */
package cc.dormerex.lib_location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class LocationCapPluginTest {
    /**
     * The fix, once AMapLocator listens (the AMap client starts on the bridge's thread): the
     * coordinates in the reply that starts with prefix.
     */
    private static JSONObject fix(Host host, String position, String prefix) throws Exception {
        // Runs up to 50 rounds, each feeding the same position again, so a position sent before
        // the locator listens is simply retried; after that the test fails and names the missing
        // reply.
        for (int i = 0; i < 50; i++) {
            for (String line : host.run("location " + position)) {
                if (line.startsWith(prefix)) {
                    // The reply line is the prefix followed by the JSON answer, whose coords
                    // object holds latitude and longitude.
                    return new JSONObject(line.substring(prefix.length())).getJSONObject("coords");
                }
            }
        }
        throw new AssertionError("no " + prefix);
    }

    @Test
    public void currentPositionReachesThePage() throws Exception {
        Host host = Host.start();
        host.run("call Location.getCurrentPosition {\"enableHighAccuracy\":true}");
        // Location permission is not granted in this test, so the call waits for the prompt, and
        // allow lets it continue.
        host.run("allow");
        JSONObject coords = fix(host, "30.2741 120.1551", "<- Location.getCurrentPosition #1 ok ");
        assertEquals(30.2741, coords.getDouble("latitude"), 1e-9);
        assertEquals(120.1551, coords.getDouble("longitude"), 1e-9);
    }

    @Test
    public void watchDeliversEachPositionUntilCleared() throws Exception {
        // Granted before the Host starts, so the watch begins without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Host host = Host.start();
        // A watch's id is the callbackId of its call.
        host.run("call Location.watchPosition {\"interval\":2000}");
        assertEquals(30.27, fix(host, "30.27 120.15", "<- Location.watchPosition #1 ok ").getDouble("latitude"), 1e-9);
        assertEquals(30.28, fix(host, "30.28 120.16", "<- Location.watchPosition #1 ok ").getDouble("latitude"), 1e-9);
        // The id "1" is the callbackId of the watchPosition call, shown as #1 in its replies.
        assertTrue(host.call("Location", "clearWatch", "{\"id\":\"1\"}").getBoolean("success"));
        List<String> after = host.run("location 30.29 120.17");
        assertFalse(after.toString(), after.toString().contains("watchPosition"));
    }

    @Test
    public void locationServicesOffOrNoWatchIdRejected() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Host host = Host.start();
        // With location off, getCurrentPosition is refused, and clearWatch without an id is
        // refused with its own message.
        host.run("location off");
        JSONObject reply = host.call("Location", "getCurrentPosition", "{}");
        assertEquals("定位服务未开启", reply.getJSONObject("error").getString("message"));
        reply = host.call("Location", "clearWatch", "{}");
        assertEquals("请传入定位监听的 id", reply.getJSONObject("error").getString("message"));
    }
}
