/*
 * Exposes WeChat actions to the web layer as the plugin named "WeChat": each method reads its
 * arguments from the PluginCall and forwards them to the WxApiHelper singleton. Most methods
 * resolve as soon as the request is handed off, so resolving means dispatched, not completed.
 * login and weChatPay resolve from their callbacks instead. HTML-based images are rendered by
 * WebViewScreenshot, which load must create before any image method runs.
 */
package cc.dormerex.lib_wechat;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import image.ImageUtils;
import screenshot.WebViewScreenshot;

@CapacitorPlugin(name = "WeChat")
@Keep
public class WxCapPlugin extends Plugin {
    /**
     * Null until load runs; every HTML-capturing method dereferences it.
     */
    private WebViewScreenshot webViewScreenShot;

    /**
     * CheckResult is suppressed because the subscription handle is discarded; the call resolves or
     * rejects from the capture's success or error callback.
     */
    @SuppressLint("CheckResult")
    @PluginMethod
    @Keep
    public void getImageFromHtml(PluginCall call) {
        // Missing html falls back to an empty string rather than null.
        String html = call.getString("html", "");
        webViewScreenShot.captureHtml(html)
                .subscribe(bitmap -> {
                    JSObject result = new JSObject();
                    // Prefixed as a PNG data URL so the web side can use the string directly as an
                    // image source.
                    result.put("base64", "data:image/png;base64," + ImageUtils.bitmapToBase64(bitmap));
                    call.resolve(result);
                }, throwable -> call.reject(throwable.getMessage()));
    }

    @PluginMethod
    @Keep
    public void goToApplet(PluginCall call) {
        String userName = call.getString("userName");
        String path = call.getString("path");
        // getInt already defaults to 0; the null check below only guards the unboxing.
        Integer miniProgramType = call.getInt("miniProgramType", 0);
        WxApiHelper.getInstance().startApplet(userName, path, miniProgramType != null ? miniProgramType : 0);
        call.resolve();
    }

    @Override
    public void load() {
        super.load();
        // Needs the activity, so it is obtained here rather than at field initialisation.
        webViewScreenShot = WebViewScreenshot.getInstance(getActivity());
    }

    @PluginMethod
    @Keep
    public void login(PluginCall call) {
        // Resolves only from a callback, so the call stays pending until a login response arrives;
        // the isBind flag is dropped and only the code is returned as value.
        WxApiHelper.getInstance().login(new WxApiUtils.LoginCallback() {

            @Override
            public void onFailure(String message) {
                // The response's errStr becomes the rejection message.
                call.reject(message);
            }

            @Override
            public void onSuccess(String value, boolean isState) {
                JSObject ret = new JSObject();
                ret.put("value", value);
                call.resolve(ret);
            }
        });
    }

    @PluginMethod
    @Keep
    public void openCustomerServiceChat(PluginCall call) {
        String corpId = call.getString("corpId");
        String url = call.getString("url");
        WxApiHelper.getInstance().openCustomerServiceChat(corpId, url);
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void shareFileToSession(PluginCall call) {
        String fileUrl = call.getString("fileUrl");
        // fileName defaults to an empty string; fileUrl is passed as found, possibly null.
        String fileName = call.getString("fileName", "");
        WxApiHelper.getInstance().shareFileSession(fileUrl, fileName);
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void shareFileToTimeline(PluginCall call) {
        String fileUrl = call.getString("fileUrl");
        String fileName = call.getString("fileName", "");
        WxApiHelper.getInstance().shareFileTimeline(fileUrl, fileName);
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void shareImageToSession(PluginCall call) {
        String imageUrl = call.getString("imageUrl");
        // containsHtml decides whether imageUrl is markup to render into a bitmap or an address to
        // load; only the render branch can reject.
        if (webViewScreenShot.containsHtml(imageUrl)) {
            webViewScreenShot.captureHtml(imageUrl)
                    .subscribe(bitmap -> {
                        WxApiHelper.getInstance().shareImageSession(bitmap);
                        call.resolve();
                    }, throwable -> call.reject(throwable.getMessage()));
        } else {
            WxApiHelper.getInstance().shareImageSessionByPath(imageUrl);
            call.resolve();
        }
    }

    @PluginMethod
    @Keep
    public void shareImageToTimeline(PluginCall call) {
        String imageUrl = call.getString("imageUrl");
        // Same split as shareImageToSession, but aimed at the timeline.
        if (webViewScreenShot.containsHtml(imageUrl)) {
            webViewScreenShot.captureHtml(imageUrl)
                    .subscribe(bitmap -> {
                        WxApiHelper.getInstance().shareImageTimeline(bitmap);
                        call.resolve();
                    }, throwable -> call.reject(throwable.getMessage()));
        } else {
            WxApiHelper.getInstance().shareImageTimelineByPath(imageUrl);
            call.resolve();
        }
    }

    @PluginMethod
    @Keep
    public void shareToApplet(PluginCall call) {
        String userName = call.getString("userName");
        String path = call.getString("path");
        String title = call.getString("title");
        String imageUrl = call.getString("imageUrl");
        String webUrl = call.getString("webUrl");
        Integer miniProgramType = call.getInt("miniProgramType", 0);
        // miniProgramType defaults to 0 as in goToApplet; the string fields may be null.
        WxApiHelper.getInstance().shareApplet(userName, path, title, imageUrl, webUrl, miniProgramType != null ? miniProgramType : 0);
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void shareUrlToSession(PluginCall call) {
        String url = call.getString("url");
        String title = call.getString("title");
        String imageUrl = call.getString("imageUrl");
        String description = call.getString("description");
        // description is passed before imageUrl, the reverse of the order they are read.
        WxApiHelper.getInstance().shareUrlSession(url, title, description, imageUrl);
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void shareUrlToTimeline(PluginCall call) {
        String url = call.getString("url");
        String title = call.getString("title");
        String imageUrl = call.getString("imageUrl");
        String description = call.getString("description");
        WxApiHelper.getInstance().shareUrlTimeline(url, title, description, imageUrl);
        call.resolve();
    }

    @PluginMethod
    @Keep
    public void weChatPay(PluginCall call) {
        String partnerId = call.getString("partnerId");
        String prepayId = call.getString("prepayId");
        String nonceStr = call.getString("nonceStr");
        String timeStamp = call.getString("timeStamp");
        String sign = call.getString("sign");
        // Never rejects: every pay response resolves with its raw code as value, so the web side
        // must inspect it to tell success from failure or cancel.
        WxApiHelper.getInstance().wechatPay(partnerId, prepayId, nonceStr, timeStamp, sign, new WxApiUtils.PayCallback() {
            @Override
            public void onResult(int result) {
                JSObject ret = new JSObject();
                ret.put("value", result);
                call.resolve(ret);
            }
        });
    }
}
