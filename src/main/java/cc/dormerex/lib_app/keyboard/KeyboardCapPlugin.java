/*
 * Plugin that lets the page open and close the soft keyboard, and forwards KeyboardManager's show
 * and hide events to the page's listeners. load creates the manager and wires its listener. Both
 * methods do their work on the main thread and settle the call there.
 */
package cc.dormerex.lib_app.keyboard;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * The soft keyboard for the page: show and hide it, and the "keyboardDidShow" (keyboardHeight in
 * dp) and "keyboardDidHide" events that KeyboardManager measures.
 */
@Keep
@CapacitorPlugin(name = "Keyboard")
public class KeyboardCapPlugin extends Plugin {
    private KeyboardManager keyboardManager;

    @Override
    public void load() {
        super.load();
        keyboardManager = new KeyboardManager(getActivity());
        // Each event from the manager goes out under its own name, with the height under
        // keyboardHeight.
        keyboardManager.setListener((event, height) -> {
            JSObject data = new JSObject();
            data.put("keyboardHeight", height);
            notifyListeners(event, data);
        });
    }

    @PluginMethod
    @Keep
    public void show(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            // Resolves right after toggleKeyboard, without checking the keyboard's state.
            keyboardManager.toggleKeyboard();
            call.resolve();
        });
    }

    @PluginMethod
    @Keep
    public void hide(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            // Rejects when hideKeyboard returns false; the message says that no input field has
            // focus.
            if (keyboardManager.hideKeyboard()) {
                call.resolve();
            } else {
                call.reject("没有获得焦点的输入框");
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the manager before the base plugin's own teardown.
        keyboardManager.destroy();
        super.handleOnDestroy();
    }
}
