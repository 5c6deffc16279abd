/*
 * Exposes a phone-number login flow and the push registration ID to web code as the "JiGuang"
 * plugin. load creates the LoginVerifier from the bridge's activity through JiGuangHelper, and
 * login relies on that client; each login call is settled by whichever LoginVerifier callback it
 * receives.
 */
package cc.dormerex.lib_jg;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import app.verify.LoginVerifier;

@CapacitorPlugin(name = "JiGuang")
@Keep
public class JiGuangCapPlugin extends Plugin {

    /**
     * Set in load; login uses it, so load must run before any login call.
     */
    LoginVerifier mJVerify;

    @Keep
    @PluginMethod
    public void login(PluginCall call) {
        mJVerify.login(new LoginVerifier.LoginCallback() {
            // The other-phone action goes into "action" with an empty "value". onSuccess instead
            // sends "success" with the token.
            @Override
            public void onOtherPhone(String action) {
                JSObject ret = new JSObject();
                ret.putString("action", action);
                ret.putString("value", "");
                call.resolve(ret);

            }

            @Override
            public void onSuccess(String token) {
                JSObject ret = new JSObject();
                ret.putString("action", "success");
                ret.putString("value", token);
                call.resolve(ret);
            }

            @Override
            public void onFailure(String msg) {
                // Rejects with the verifier's message text as given.
                call.reject(msg);
            }
        });
    }

    @Override
    public void load() {
        super.load();
        mJVerify = JiGuangHelper.createJVerifyClient(bridge.getActivity());
    }

    @Keep
    @PluginMethod
    public void getJPushId(PluginCall call) {
        JSObject ret = new JSObject();
        // Reads the ID through JiGuangHelper from the bridge context and returns it under value.
        ret.putString("value", JiGuangHelper.getRegistrationId(bridge.getContext()));
        call.resolve(ret);
    }
}
