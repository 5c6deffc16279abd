package cc.dormerex.lib_app;

import static org.robolectric.Shadows.shadowOf;

import cc.dormerex.lib_webview.BridgeActivity;

import org.json.JSONObject;

import start.Host;

/**
 * Posts a call as the page does without waiting for its reply, for calls whose reply comes only
 * after a later step (a fix, a dialog button, an event); the host prints each reply as it comes:
 * "<- Plugin.method #callbackId ok {...}".
 */
public final class PagePost {
    private PagePost() {
    }

    public static void post(Host host, String callbackId, String plugin, String method, String options) throws Exception {
        Object bridge = shadowOf(((BridgeActivity) host.front()).getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, new JSONObject()
                .put("callbackId", callbackId).put("pluginId", plugin).put("methodName", method)
                .put("options", new JSONObject(options)).toString());
    }

    /**
     * addListener with callbackId "Plugin.event": each event prints "<- Plugin.addListener
     * #Plugin.event ok {...}".
     */
    public static void listen(Host host, String plugin, String event) throws Exception {
        post(host, plugin + "." + event, plugin, "addListener", new JSONObject().put("eventName", event).toString());
    }
}
