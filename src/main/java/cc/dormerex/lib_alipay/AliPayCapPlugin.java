/*
 * Bridges web calls to the Alipay SDK for app authorization, native payment and H5 URL payment.
 * Each plugin method checks its argument, saves the call with the bridge and records its callback
 * id in a shared field. It then starts a worker thread that runs the SDK call and posts the raw
 * result to a handler, tagged with a flag. The handler looks up the saved call by the recorded id,
 * wraps the result in the matching result class and resolves the call. Because the id field is
 * shared, a newer call replaces the one the handler will resolve.
 */
package cc.dormerex.lib_alipay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import model.LabelPair;

@Keep
@CapacitorPlugin(name = "Alipay")
public class AliPayCapPlugin extends Plugin {
    /**
     * Message.what tags that tell the handler which payload type msg.obj holds.
     */
    private static final int SDK_AUTH_FLAG = 2;
    private static final int SDK_H5PAY_FLAG = 3;
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Callback id of the most recently started SDK call; every handler message resolves this call,
     * whatever flag it carries.
     */
    private String lastPluginCallId;

    /**
     * Bound to the looper of the thread that constructs the plugin, so results posted from worker
     * threads are handled on that thread.
     */
    private final Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            JSObject res = new JSObject();
            PluginCall call = bridge.getSavedCall(lastPluginCallId);
            if(call == null)
                return;

            switch (msg.what) {
                case SDK_PAY_FLAG:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    res = payResult.toResult();
                    break;
                case SDK_AUTH_FLAG:
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    res = authResult.toResult();
                    break;
                case SDK_H5PAY_FLAG:
                    // A null payload, sent when the URL was not intercepted, gives a result whose
                    // fields are both null.
                    H5PayResult h5PayResult = new H5PayResult((LabelPair) msg.obj);
                    res = h5PayResult.toResult();
                    break;
            }
            // A flag not matched above resolves with the empty object created at the start.
            call.resolve(res);
        }
    };

    /**
     * Sends one GET without following redirects and returns the Location header of a 3xx response;
     * any other status, an IOException or empty input gives null. For example, a 302 with a
     * Location header yields that target, while a 200 yields null and h5Pay falls back to the
     * original URL.
     */
    private String getRedirectedUrl(String originalUrl) {
        if (originalUrl == null || originalUrl.isEmpty()) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(originalUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");

            int responseCode = connection.getResponseCode();
            if (responseCode >= 300 && responseCode < 400) {
                return connection.getHeaderField("Location");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Keep
    @PluginMethod
    public void auth(PluginCall call) {
        String authInfo = call.getString("authInfo");
        if(TextUtils.isEmpty(authInfo)) {
            call.reject("请传入authInfo");
            return;
        }

        // The id is recorded and the call saved before the thread starts, so the handler can find
        // the call when the result arrives.
        lastPluginCallId = call.getCallbackId();
        this.getBridge().saveCall(call);

        Runnable authRunnable = () -> {
            AuthTask authTask = new AuthTask(getActivity());
            Map<String, String> result = authTask.authV2(authInfo, true);
            Message msg = new Message();
            msg.what = SDK_AUTH_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };
        // 必须异步调用
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    @Keep
    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");
        JSObject ret = new JSObject();
        ret.putString("value", value);
        call.resolve(ret);
    }

    @Keep
    @PluginMethod
    public void h5Pay(PluginCall call) {
        String orderUrl = call.getString("orderUrl");
        if(TextUtils.isEmpty(orderUrl)) {
            call.reject("请传入orderUrl");
            return;
        }

        lastPluginCallId = call.getCallbackId();
        this.getBridge().saveCall(call);

        Runnable h5payRunnable = () -> {
            PayTask alipay = new PayTask(getActivity());
            // The redirect lookup runs on this worker thread because Android forbids network I/O
            // on the main thread.
            String returnUrl = getRedirectedUrl(orderUrl);
            boolean result = alipay.payInterceptorWithUrl(TextUtils.isEmpty(returnUrl)? orderUrl : returnUrl, true, new H5PayCallback() {
                @Override
                public void onPayResult(LabelPair result) {
                    final Message msg = new Message();
                    msg.what = SDK_H5PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            });
            // Even without interception an H5 message is sent, with a null payload, so the saved
            // call is still resolved rather than left pending.
            if(!result) {
                // 如果没有拦截
                final Message msg = new Message();
                msg.what = SDK_H5PAY_FLAG;
                msg.obj = null;
                mHandler.sendMessage(msg);
            }

        };

        // 必须异步调用
        Thread h5payThread = new Thread(h5payRunnable);
        h5payThread.start();
    }

    @Keep
    @PluginMethod
    public void pay(PluginCall call) {
        String orderInfo = call.getString("orderInfo");
        if(TextUtils.isEmpty(orderInfo)) {
            call.reject("请传入orderInfo");
            return;
        }

        lastPluginCallId = call.getCallbackId();
        this.getBridge().saveCall(call);

        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(getActivity());
            Map<String, String> result = alipay.payV2(orderInfo, true);
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
