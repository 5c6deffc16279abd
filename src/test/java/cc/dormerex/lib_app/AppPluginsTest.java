/*
 * Exercises the app plugins as the page calls them through the host: app info, state events and
 * exit, input devices, web text zoom and night mode, web history, the keyboard, argument checks,
 * and the SQLite change registry. Script lines given to host.run act on the device or the page.
 * host.call returns the plugin's JSON reply, which the data and error helpers split into its
 * payload or its error message. host.listen registers for an event before the script line that
 * fires it.
 */
package cc.dormerex.lib_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;

import cc.dormerex.lib_app.sqlite.CallbackRegistry;
import cc.dormerex.lib_app.sqlite.MapRunnable;
import cc.dormerex.lib_webview.BridgeActivity;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class AppPluginsTest {
    /**
     * When the call did not succeed, the assertion fails with the whole reply as its message, so a
     * failing test shows what the plugin answered.
     */
    private static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(String.valueOf(reply), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /**
     * The mirror of data: the call must fail, and the error's message is returned for comparison.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(String.valueOf(reply), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private static WebView webView(Host host) {
        // The front activity must be a BridgeActivity; its bridge holds the web view whose
        // settings the plugins change.
        return ((BridgeActivity) host.front()).getBridge().getWebView();
    }

    @Test
    public void appInfoStateEventsAndExit() throws Exception {
        Host host = Host.start();
        // Sets the device id the app reads, so getInfo reports the same value.
        host.run("deviceid 9774d56d682e549c");
        JSONObject info = data(host.call("App", "getInfo", "{}"));
        assertEquals("cc.dormerex.producermanage", info.getString("id"));
        assertEquals("9774d56d682e549c", info.getString("deviceID"));
        assertEquals("1.0.0", data(host.call("App", "getVersion", "{}")).getString("version"));

        host.listen("App", "appStateChange");
        // Moving the app to the background sends appStateChange with isActive false, and getState
        // then agrees.
        assertTrue(host.run("app background").contains("<- event App.appStateChange {\"isActive\":false}"));
        assertFalse(data(host.call("App", "getState", "{}")).getBoolean("isActive"));

        // The call opens a confirmation dialog with two buttons, and pressing the positive one
        // finishes MainActivity with result 0.
        assertTrue(host.run("call App.exitAppWithDialog {}").contains("dialog: [确定要退出吗？, button 取消, button 退出]"));
        assertTrue(host.run("button positive").contains("finished: MainActivity (result 0)"));
    }

    @Test
    public void inputDevicesListedAndReported() throws Exception {
        Host host = Host.start();
        host.listen("Hid", "onInputDeviceAdded");
        host.listen("Hid", "onInputDeviceRemoved");
        List<String> added = host.run("hid add 7 Barcode Scanner");
        // The event is the second printed line. Only its start is compared, because the device
        // JSON goes on past id and name.
        assertTrue(added.toString(), added.get(1).startsWith("<- event Hid.onInputDeviceAdded {\"id\":7,\"name\":\"Barcode Scanner\""));
        JSONObject device = data(host.call("Hid", "getDeviceList", "{}")).getJSONArray("devices").getJSONObject(0);
        assertEquals(7, device.getInt("id"));
        assertTrue(host.run("hid remove 7").contains("<- event Hid.onInputDeviceRemoved {\"id\":7}"));
        assertEquals(0, data(host.call("Hid", "getDeviceList", "{}")).getJSONArray("devices").length());
    }

    @Test
    public void textZoomFollowsSystemThenPageAndNightDarkens() throws Exception {
        // The font scale is set before the host starts, so the web view begins at the system
        // scale: 1.3 reads as a text zoom of 130.
        RuntimeEnvironment.setFontScale(1.3f);
        Host host = Host.start();
        assertEquals(130, data(host.call("WebSetting", "getTextZoom", "{}")).getInt("value"));
        // A value set by the page then overrides the system scale, so 175 reads back as 175.
        data(host.call("WebSetting", "setTextZoom", "{\"value\":175}"));
        assertEquals(175, data(host.call("WebSetting", "getTextZoom", "{}")).getInt("value"));

        // false means night, which forces dark rendering on; true turns it off again.
        data(host.call("WebSetting", "setDayOrNight", "{\"value\":false}"));
        assertEquals(WebSettings.FORCE_DARK_ON, webView(host).getSettings().getForceDark());
        data(host.call("WebSetting", "setDayOrNight", "{\"value\":true}"));
        assertEquals(WebSettings.FORCE_DARK_OFF, webView(host).getSettings().getForceDark());
    }

    @Test
    public void historyWalkedBackAndForward() throws Exception {
        Host host = Host.start();
        // A fresh web view has nothing ahead in its history, so goForward fails.
        assertEquals("webView can not go forward", error(host.call("WebViewUtils", "goForward", "{}")));
        // The page's own navigation: the home page, then a link to the orders.
        String site = host.backend().url() + "/easy/private/producer/";
        host.run("page open " + site + "orders");
        JSONObject list = data(host.call("WebViewUtils", "getBackForwardList", "{}"));
        // The home page is entry 0 and the opened orders page is entry 1, which is current.
        assertEquals(1, list.getInt("currentIndex"));
        assertEquals(site + "orders", list.getJSONArray("list").getJSONObject(1).getString("url"));
        data(host.call("WebViewUtils", "goBack", "{}"));
        assertTrue(data(host.call("WebViewUtils", "canGoForward", "{}")).getBoolean("canGoForward"));
        // After going back and then forward the orders page is current again, so back is possible
        // and forward is not.
        data(host.call("WebViewUtils", "goForward", "{}"));
        assertTrue(data(host.call("WebViewUtils", "canGoBack", "{}")).getBoolean("canGoBack"));
        assertFalse(data(host.call("WebViewUtils", "canGoForward", "{}")).getBoolean("canGoForward"));
    }

    @Test
    public void keyboardEventsAndHideWithoutFocus() throws Exception {
        Host host = Host.start();
        host.listen("Keyboard", "keyboardDidShow");
        host.listen("Keyboard", "keyboardDidHide");
        data(host.call("Keyboard", "show", "{}"));
        // The script reports the keyboard's height: a positive height gives the show event and 0
        // gives the hide event.
        assertTrue(host.run("keyboard 280").contains("<- event Keyboard.keyboardDidShow {\"keyboardHeight\":280}"));
        assertTrue(host.run("keyboard 0").contains("<- event Keyboard.keyboardDidHide {\"keyboardHeight\":0}"));
        // Hiding needs a focused view: Robolectric's web view has no engine to take the focus.
        assertEquals("没有获得焦点的输入框", error(host.call("Keyboard", "hide", "{}")));
    }

    @Test
    public void missingValuesRejectedWithThePluginsMessages() throws Exception {
        Host host = Host.start();
        // A value that is not a number is rejected, and so is a missing one on the next line, each
        // with the plugin's message.
        assertEquals("请传入正确的值", error(host.call("WebSetting", "setTextZoom", "{\"value\":\"big\"}")));
        assertEquals("请传入正确的参数", error(host.call("WebSetting", "setDayOrNight", "{}")));
        // canGoBackOrForward needs a step count.
        assertEquals("No steps provide", error(host.call("WebViewUtils", "canGoBackOrForward", "{}")));
    }

    @Test
    public void sqliteEventsRelayedToEachListenerInOrder() {
        List<String> seen = new ArrayList<>();
        CallbackRegistry registry = CallbackRegistry.getInstance();
        // Two listeners on one event, each capturing its own name.
        for (String name : new String[]{"first", "second"}) {
            registry.addListener("sqliteChange", new MapRunnable() {
                @Override
                public void run() {
                    seen.add(name + " " + getParams().get("table"));
                }
            });
        }
        // Listeners run in the order they were added, each with the dispatched parameters. The
        // second event name reaches neither, so only two entries appear.
        registry.dispatch("sqliteChange", Collections.singletonMap("table", "orders"));
        registry.dispatch("otherEvent", Map.of("table", "none"));
        assertEquals(List.of("first orders", "second orders"), seen);
    }
}
