/*
 * Process-wide access point to a single WxApiUtils that handles WeChat mini-program launches,
 * login, customer-service chat, file/image/URL/applet sharing and payment. init must run before
 * anything else. Until then, each action method logs and returns without doing anything, and any
 * callback passed in is never invoked. Later init calls are ignored, so the first context and app
 * id stay in force. Each action method passes its arguments unchanged to the matching WxApiUtils
 * method.
 */
package cc.dormerex.lib_wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WxApiHelper {

    /**
     * Lazily created shared instance. It is only assigned inside the class-level lock.
     */
    private static WxApiHelper instance;

    // 微信助手
    private volatile WxApiUtils apiWrapper;

    /** --------------------------------------------------------
     * ---------------------- 使用接口 ---------------------
     * ----------------------------------------------------- */


    public static WxApiHelper getInstance() {

        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (WxApiHelper.class) {
                if (instance == null) {
                    instance = new WxApiHelper();
                }
            }
        }

        return instance;
    }

    /**
     * Unlike the action methods, this has no null guard on apiWrapper, so init must have run
     * before it is called.
     */
    public IWXAPI getApi() {
        return apiWrapper.api;
    }

    public IWXAPIEventHandler getEventHandler() {
        return apiWrapper.eventHandler;
    }

    public void startApplet(String userName, String path, int miniProgramType) {
        Log.i("WxApiHelper", "start go applet");
        if (apiWrapper == null) return;
        apiWrapper.openMiniProgram(userName, path, miniProgramType);
    }

    public void login(WxApiUtils.LoginCallback callback) {
        Log.i("WxApiHelper", "start login");
        if (apiWrapper == null) return;
        apiWrapper.login(callback);
    }

    public void openCustomerServiceChat(String corpId, String url) {
        Log.i("WxApiHelper", "start open customer service chat");
        if (apiWrapper == null) return;
        apiWrapper.openCustomerServiceChat(corpId, url);
    }

    /**
     * Only the first call creates the wrapper. A second call with a different appId returns early
     * and keeps the original one.
     */
    public void init(Context context, String appId) {
        if (apiWrapper != null) {
            return;
        }

        apiWrapper = new WxApiUtils(context, appId);
    }

    public void shareFileSession(String path, String fileName) {
        Log.i("WxApiHelper", "start share file session");
        if (apiWrapper == null) return;
        apiWrapper.shareFileToSession(path, fileName);
    }

    public void shareFileTimeline(String path, String fileName) {
        Log.i("WxApiHelper", "start share file timeline");
        if (apiWrapper == null) return;
        apiWrapper.shareFileToTimeline(path, fileName);
    }

    public void shareImageSession(Bitmap bitmap) {
        Log.i("WxApiHelper", "start share image session");
        if (apiWrapper == null) return;
        apiWrapper.shareImageToSession(bitmap);
    }

    /**
     * Sends the image by file path rather than by Bitmap. The log text is the same as
     * shareImageSession's, so the two cannot be told apart in the log.
     */
    public void shareImageSessionByPath(String imagePath) {
        Log.i("WxApiHelper", "start share image session");
        if (apiWrapper == null) return;
        apiWrapper.shareImageUrlToSession(imagePath);
    }

    public void shareImageTimeline(Bitmap bitmap) {
        Log.i("WxApiHelper", "start share image timeline");
        if (apiWrapper == null) return;
        apiWrapper.shareImageToTimeline(bitmap);
    }

    public void shareImageTimelineByPath(String imagePath) {
        Log.i("WxApiHelper", "start share image timeline");
        if (apiWrapper == null) return;
        apiWrapper.shareImageUrlToTimeline(imagePath);
    }

    public void shareApplet(String userName, String path, String title, String imageUrl, String webpageUrl, int miniProgramType){
        Log.i("WxApiHelper", "start share applet");
        if (apiWrapper == null) return;
        apiWrapper.shareToApplet(userName, path, title, imageUrl, webpageUrl, miniProgramType);
    }

    public void shareUrlSession(String url, String title, String description, String thumb) {
        Log.i("WxApiHelper", "start share url session");
        if (apiWrapper == null) return;
        apiWrapper.shareUrlToSession(url, title, description, thumb);
    }

    public void shareUrlTimeline(String url, String title, String description, String thumb) {
        Log.i("WxApiHelper", "start share url timeline");
        if (apiWrapper == null) return;
        apiWrapper.shareUrlToTimeline(url, title, description, thumb);
    }

    /**
     * If init has not run, this returns before the call reaches the wrapper, and callback is never
     * called.
     */
    public void wechatPay(String partnerId, String prepayId, String nonceStr, String timeStamp, String sign, WxApiUtils.PayCallback callback){
        Log.i("WxApiHelper", "start wechat pay");
        if (apiWrapper == null) return;
        apiWrapper.pay(partnerId, prepayId, nonceStr, timeStamp, sign, callback);
    }
}
