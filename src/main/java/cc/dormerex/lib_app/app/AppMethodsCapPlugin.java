/*
 * Exposes app state, version and device data to the web layer and handles back navigation and
 * exit. load creates the DeviceInfo that the info methods read. It also registers state-change and
 * restore listeners on the bridge's app, which forward those events to JS listeners; exiting and
 * destruction clear them again. A back-press callback either walks the web view history itself or
 * hands the press to JS listeners, depending on the bridge's back button behavior.
 */
package cc.dormerex.lib_app.app;

import android.text.TextUtils;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

@Keep
@CapacitorPlugin(name = "App")
public class AppMethodsCapPlugin extends Plugin {
    private DeviceInfo deviceInfo;

    // Event Names
    private static final String EVENT_STATE_CHANGE = "appStateChange";
    private static final String EVENT_RESTORED_RESULT = "appRestoredResult";
    private static final String EVENT_BACK_BUTTON = "backButton";

    /**
     * After this, the app object no longer forwards state or restore events through this plugin.
     */
    private void unsetAppListeners() {
        getBridge().getApp().setAppRestoredListener(null);
        getBridge().getApp().setStatusChangeListener(null);
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void exitApp(PluginCall call) {
        unsetAppListeners();
        getActivity().finish();
    }

    @PluginMethod(returnType = "none")
    @Keep
    public void exitAppWithDialog(PluginCall call) {
        // The dialog is built on the main thread because Android views must be created there;
        // neither button resolves the call, in line with returnType none.
        getBridge().executeOnMainThread(() -> {
            new AlertDialog.Builder(getBridge().getActivity())
                    .setMessage("确定要退出吗？")
                    .setPositiveButton("退出", (dialog, id) -> {
                        exitApp(call);
                    })
                    .setNegativeButton("取消", null)
                    .create().show();
        });
    }

    @PluginMethod
    @Keep
    public void getDeviceID(PluginCall call) {
        JSObject ret = new JSObject();
        ret.putString("deviceID",  DeviceIdProvider.getDeviceId());
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getInfo(PluginCall call) {
        // deviceInfo is null before load and after handleOnDestroy.
        if (deviceInfo == null) {
            call.reject("Unable to get App Info");
            return;
        }
        JSObject data = deviceInfo.toMap();
        // An empty versionCode means the package lookup failed, so the whole info map is treated
        // as unavailable.
        if (TextUtils.isEmpty(data.getString("versionCode"))) {
            call.reject("Unable to get App Info");
            return;
        }
        // Comes from the source registered with DeviceIdProvider, or "" when none is set.
        data.putString("deviceID", DeviceIdProvider.getDeviceId());
        call.resolve(data);
    }

    @PluginMethod
    @Keep
    public void getSdkVersion(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("sdkVersion", deviceInfo.getSdkVersion());
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getState(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("isActive", bridge.getApp().isActive());
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getVersion(PluginCall call) {
        JSObject ret = new JSObject();
        ret.putString("version", deviceInfo.getVersionName());
        call.resolve(ret);
    }

    @PluginMethod
    @Keep
    public void getVersionCode(PluginCall call) {
        JSObject ret = new JSObject();
        ret.putString("versionCode", deviceInfo.getVersionCode());
        call.resolve(ret);
    }

    @Override
    protected void handleOnDestroy() {
        deviceInfo = null;
        unsetAppListeners();
        super.handleOnDestroy();
    }

    @Override
    public void load() {
        super.load();

        deviceInfo = new DeviceInfo(this.getContext());

        getBridge().getApp().setStatusChangeListener((isActive) -> {
            JSObject data = new JSObject();
            data.put("isActive", isActive);
            notifyListeners(EVENT_STATE_CHANGE, data, false);
        });

        getBridge().getApp().setAppRestoredListener((restoredResult) ->
                notifyListeners(EVENT_RESTORED_RESULT, restoredResult.getData(), true)
        );

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // In "auto" mode the press goes back in web history and, when there is none, exits
                // the same way exitApp does.
                if (getBridge().getBackButtonBehavior().equals("auto")) {
                    if (bridge.getWebView().canGoBack()) {
                        bridge.getWebView().goBack();
                    } else {
                        unsetAppListeners();
                        getActivity().finish();
                    }
                } else {
                    // With no JS back-button listeners the press only steps back in history;
                    // otherwise it is ignored and the activity stays open.
                    if (!hasListeners(EVENT_BACK_BUTTON)) {
                        if (bridge.getWebView().canGoBack()) {
                            bridge.getWebView().goBack();
                        }
                        return;
                    }

                    JSObject ret = new JSObject();
                    ret.put("canGoBack", bridge.getWebView().canGoBack());
                    // Listeners get whether history exists and decide for themselves; the DOM
                    // "backbutton" event is also fired on document.
                    notifyListeners(EVENT_BACK_BUTTON, ret, true);

                    bridge.triggerJSEvent("backbutton", "document");
                }
            }
        };

        // Passing the activity as lifecycle owner ties the callback's registration to that
        // activity's lifecycle.
        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), callback);
    }
}
