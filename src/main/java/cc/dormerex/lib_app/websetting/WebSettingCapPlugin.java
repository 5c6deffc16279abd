/*
 * Lets the web layer read and set the WebView's text zoom and switch a day or night mode, with
 * WebSettingHelper doing the actual work. Load builds the helper and then aligns the WebView's
 * zoom with the system text zoom. Every plugin method uses the helper, so it relies on load having
 * run first. Each call does its work on the main thread.
 */
package cc.dormerex.lib_app.websetting;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.JSObject;

import webconfig.WebSettingHelper;

@CapacitorPlugin(name = "WebSetting")
@Keep
public class WebSettingCapPlugin extends Plugin {
    private WebSettingHelper webSetting;

    /**
     * Writes only when the values differ. For example, a WebView at 100 with a system zoom of 120
     * is set to 120, and one already at 120 is left alone.
     */
    private void initWebViewTextZoom() {
        bridge.executeOnMainThread(() -> {
            int current = webSetting.getTextZoom(getBridge().getWebView());
            int expect = display.TextZoomUtils.getSystemTextZoom(getActivity());
            if (current != expect) {
                webSetting.setTextZoom(getBridge().getWebView(), expect);
            }
        });
    }

    @PluginMethod
    @Keep
    public void getTextZoom(final PluginCall call) {
        // Resolves with an object of the form value: zoom.
        bridge.executeOnMainThread(() -> {
            JSObject result = new JSObject();
            int textZoom = webSetting.getTextZoom(getBridge().getWebView());
            result.put("value", textZoom);
            call.resolve(result);
        });
    }

    @Override
    public void load() {
        super.load();
        // The helper must exist before the main-thread task queued by initWebViewTextZoom runs, so
        // this assignment has to come first.
        webSetting = new WebSettingHelper(getActivity());
        initWebViewTextZoom();
    }

    @PluginMethod
    @Keep
    public void setDayOrNight(final PluginCall call) {
        bridge.executeOnMainThread(() -> {
            Boolean isDay = call.getBoolean("value");
            // A missing value rejects the call and leaves the mode unchanged.
            if (isDay == null) {
                call.reject("请传入正确的参数");
                return;
            }
            webSetting.setDayOrNight(getBridge().getWebView(), isDay);
            call.resolve();
        });
    }

    @PluginMethod
    @Keep
    public void setTextZoom(final PluginCall call) {
        bridge.executeOnMainThread(() -> {
            // A missing value rejects the call, so the helper never receives a null zoom.
            Integer zoom = call.getInt("value");
            if (zoom == null) {
                call.reject("请传入正确的值");
                return;
            }
            webSetting.setTextZoom(getBridge().getWebView(), zoom);
            call.resolve();
        });
    }


}
