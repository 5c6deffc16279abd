/*
 * Wraps the WeChat open SDK for login, payment, mini programs, customer-service chat and sharing
 * of web pages, files and images. The constructor creates and registers the API. Every public
 * action first passes checkReady, then builds an SDK request with a time-based transaction id,
 * sends it and posts a toast on the main thread. Login and pay each keep one pending callback,
 * which onResp in the event handler uses when a response is routed to it. Images come from an
 * https URL or a local path, and files shared by path reach WeChat through a FileProvider content
 * URI.
 */
package cc.dormerex.lib_wechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import file.FileHelper;
import image.ImageUtils;

public class WxApiUtils {
    /**
     * Set once in initApi during construction and used by every request method.
     */
    public IWXAPI api;
    /**
     * Built in initApi but not attached to api by this class, so onResp runs only once some caller
     * passes this handler to the SDK with a result intent.
     */
    public IWXAPIEventHandler eventHandler;

    /**
     * Bound to the main looper, so toasts can be posted from any thread, including one that has
     * just downloaded a bitmap.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cached registration result; once true it stays true, and while it is false checkReady
     * retries registerApp on each call.
     */
    private boolean registered = false;
    /**
     * Single slot for the pending login; a second login before the first response replaces it, and
     * the earlier caller never hears back.
     */
    private LoginCallback loginCallback;

    /**
     * Pending pay callback under the same single-slot rule; onResp passes it the raw errCode.
     */
    private PayCallback payCallback;
    private final Context context;

    public final String appId;

    /**
     * Runs initApi immediately, so api and eventHandler are non-null once construction returns.
     */
    public WxApiUtils(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        initApi();
    }

    private void postToast(String msg) {
        runOnMain(() -> showToast(msg));
    }

    /**
     * Prefix followed by current millis, e.g. "login" with 12345 gives "login12345"; a null prefix
     * gives just the digits, and two calls in the same millisecond produce equal ids.
     */
    private String generateTransaction(String prefix) {
        return prefix == null ? String.valueOf(System.currentTimeMillis()) : prefix + System.currentTimeMillis();
    }

    /**
     * Gate for every public action: api must exist, registration must succeed (retried here if it
     * failed at start-up) and WeChat must be installed. Each failure logs, toasts and returns
     * false, and callers then return without sending anything or invoking any callback.
     */
    private boolean checkReady() {
        if (api == null) {
            Log.i("WxApiUtils", "not init wechat api");
            postToast("尚未完成初始化");
            return false;
        }

        // Short-circuit stops a successful registration from being repeated; only a still-false
        // flag triggers another registerApp.
        registered = registered || api.registerApp(appId);
        if (!registered) {
            Log.i("WxApiUtils", "not register wechat");
            postToast("尚未完成初始化");
            return false;
        }

        if (!api.isWXAppInstalled()) {
            Log.i("WxApiUtils", "not install wechat");
            postToast("您还没有安装微信，请安装合适版本的微信");
            return false;
        }
        return true;
    }

    // Minimum WeChat API level for sharing large images by file path
    private boolean supportsImagePath() {
        return api.getWXAppSupportAPI() >= 654314752;
    }

    private void runOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Returns null for a null or missing file. The authority is the package name plus
     * ".fileprovider", which must match a provider declared in the manifest, and read permission
     * goes to the WeChat package so it can open the content URI.
     */
    private String getFileUri(Context context, File file) {
        if (file == null || !file.exists()) return null;
        Uri uri = FileProvider.getUriForFile(context, this.context.getPackageName() + ".fileprovider", file);
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }

    private void initApi() {
        Log.i("WxApiUtils", "init wechat api");

        api = WXAPIFactory.createWXAPI(context, appId);

        // Forwards SDK logs under the WxApiUtils tag, with the SDK's own tag and a semicolon
        // prepended; warnings and errors go through Sentry's logcat adapter instead of Log.
        api.setLogImpl(new ILog() {
            @Override
            public void i(String tag, String content) {
                Log.i("WxApiUtils", tag + ";" + content);
            }

            @Override
            public void d(String tag, String content) {
                Log.d("WxApiUtils", tag + ";" + content);
            }

            @Override
            public void w(String tag, String content) {
                SentryLogcatAdapter.w("WxApiUtils", tag + ";" + content);
            }

            @Override
            public void e(String tag, String content) {
                SentryLogcatAdapter.e("WxApiUtils", tag + ";" + content);
            }

            @Override
            public void v(String tag, String content) {
                Log.v("WxApiUtils", tag + ";" + content);
            }
        });

        // First registration attempt; a false result is not final because checkReady tries again.
        registered = api.registerApp(appId);

        eventHandler = new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {
                Log.i("WxApiUtils", String.format("onReq: %s", baseReq.getType()));
            }

            @Override
            public void onResp(BaseResp baseResp) {
                Log.i("WxApiUtils", String.format("onResp: %s, %s, %s", baseResp.getType(), baseResp.errCode, baseResp.errStr));

                // Auth responses complete the stored login; state echoes the "true"/"false" string
                // set in loginWithState and is parsed back into isBind, with an empty state
                // meaning false.
                if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                        SendAuth.Resp authResp = (SendAuth.Resp) baseResp;

                        boolean isBind = !TextUtils.isEmpty(authResp.state) && Boolean.parseBoolean(authResp.state);

                        // value passed to onSuccess is the auth code carried by the response.
                        loginCallback.onSuccess(authResp.code, isBind);

                    } else {
                        // Any non-OK errCode, user cancel included, is reported as a failure
                        // carrying errStr.
                        loginCallback.onFailure(baseResp.errStr);
                    }
                } else if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                    // Pay results forward the raw errCode; telling success, cancel and failure
                    // apart is left to the callback.
                    payCallback.onResult(baseResp.errCode);
                }
                // Runs after the callbacks for every response type, so a response with a non-empty
                // errStr both reaches its callback and shows a toast.
                if (baseResp.errStr != null && !TextUtils.isEmpty(baseResp.errStr)) {
                    postToast("微信报错：" + baseResp.errStr);
                }
            }
        };
    }

    private void showToast(String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    public void shareUrlToSession(String url, String title, String description, String imageUrl) {
        shareWebpage(url, title, description, imageUrl, SendMessageToWX.Req.WXSceneSession);
    }

    public void shareUrlToTimeline(String url, String title, String description, String imageUrl) {
        shareWebpage(url, title, description, imageUrl, SendMessageToWX.Req.WXSceneTimeline);
    }


    /**
     * Fields are passed through unchanged and nothing here computes or checks sign. payCallback is
     * replaced before sending so the response finds this call's callback; if checkReady fails, the
     * callback is never invoked.
     */
    public void pay(String partnerId, String prepayId, String nonceStr, String timeStamp, String sign, PayCallback callback) {
        if (!checkReady())
            return;
        Log.i("WxApiUtils", "start wechat pay");

        // Falls back to a default partner id when none is given
        if (partnerId == null || TextUtils.isEmpty(partnerId))
            partnerId = "YOUR_PARTNER_ID";

        Log.i("wechatPay", "wechatPay开始执行");
        this.payCallback = callback;
        PayReq payReq = new PayReq();
        payReq.appId = appId;
        payReq.partnerId = partnerId;
        payReq.prepayId = prepayId;
        // Fixed package value; every other field comes straight from the caller.
        payReq.packageValue = "Sign=WXPay";
        payReq.nonceStr = nonceStr;
        payReq.timeStamp = timeStamp;
        payReq.sign = sign;
        api.sendReq(payReq);

        postToast("拉起微信中...");
    }

    /**
     * Launches a mini program by userName and path; there is no callback, only a toast once the
     * request is sent.
     */
    public void openMiniProgram(String userName, String path, int miniprogramType) {
        if (!checkReady())
            return;
        Log.i("WxApiUtils", "start go applet");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        req.miniprogramType = miniprogramType;
        api.sendReq(req);

        postToast("拉起微信中...");
    }

    public void login(LoginCallback callback) {
        loginWithState(false, callback);
    }

    /**
     * isBind travels through the request state as "true" or "false" and is recovered in onResp, so
     * the callback can tell a bind flow from a plain login.
     */
    public void loginWithState(boolean isBind, LoginCallback callback) {
        if (!checkReady())
            return;
        Log.i("WxApiUtils", "start login");
        // Stored before sendReq so the response always finds the callback of the latest login.
        this.loginCallback = callback;

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(isBind);
        req.transaction = generateTransaction("login");

        api.sendReq(req);

        postToast("拉起微信中...");
    }

    /**
     * Unlike the other actions it posts no launching toast; on an older WeChat it only toasts an
     * upgrade message and sends nothing.
     */
    public void openCustomerServiceChat(String corpId, String url) {
        if (!checkReady())
            return;
        Log.i("WxApiUtils", "start open customer service chat");
        // Minimum WeChat API level for customer service chat
        if (api.getWXAppSupportAPI() < Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            postToast("暂不支持客服会话，请升级微信后重试");
            return;
        }
        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = corpId;
        req.url = url;
        api.sendReq(req);
    }


    /**
     * An empty fileUrl is rejected before FileHelper.convertToFile is tried, and a null file from
     * it aborts with a save-failed toast. The message title comes from the resulting file's name.
     */
    public void shareFile(String fileUrl, String fileName, int scene) {
        if (!checkReady())
            return;
        Log.i("WxApiUtils", "start share file");
        if (TextUtils.isEmpty(fileUrl)) {
            postToast("您分享的文件不存在，请稍后重试");
            return;
        }

        final WXFileObject mediaObject = new WXFileObject();

        File file = FileHelper.convertToFile(fileUrl, fileName);
        if (file == null) {
            postToast("您分享的文件保存失败，请稍后重试");
            return;
        }
        // The path is a content URI with read access granted to WeChat, not a raw file path.
        mediaObject.setFilePath(getFileUri(context, file));
        final WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = mediaObject;
        message.title = file.getName();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = generateTransaction("file");
        req.message = message;
        req.scene = scene;
        api.sendReq(req);

        postToast("拉起微信中...");
    }

    public void shareFileToSession(String fileUrl, String fileName) {
        shareFile(fileUrl, fileName, SendMessageToWX.Req.WXSceneSession);
    }

    public void shareFileToTimeline(String fileUrl, String fileName) {
        shareFile(fileUrl, fileName, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * Embeds the bitmap or saves it to a file depending on its size, attaches a compressed
     * thumbnail and sends. bmp is never recycled here and stays the caller's.
     */
    public void shareImage(Bitmap bmp, int scene) {
        if (!checkReady())
            return;
        Log.i("WxApiUtils", "start share image");

        if (bmp == null) {
            postToast("您分享的图片不存在，请稍后重试");
            return;
        }

        // Small images are embedded directly, larger ones are shared by file path
        WXImageObject imgObj;
        // Size in whole KiB by integer division: a 1000x100 ARGB_8888 bitmap is 400000 bytes, 390
        // KiB, and is embedded; 500x250 is 500000 bytes, 488 KiB, and takes the file route.
        if (bmp.getByteCount() / 1024 < 450) {
            imgObj = new WXImageObject(bmp);
        } else {
            if (supportsImagePath()) {
                imgObj = new WXImageObject();
                // Named from current millis with a .jpg suffix, so each large share writes a new
                // file.
                File file = ImageUtils.saveBitmapToFile(context, bmp, System.currentTimeMillis() + ".jpg");
                if (file == null) {
                    postToast("您分享的图片保存失败，请稍后重试");
                    return;
                }
                imgObj.setImagePath(getFileUri(context, file));
            } else {
                imgObj = new WXImageObject();
            }
        }

        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = imgObj;

        // Recycled right after it is set on the message, so this thumbnail bitmap must not be used
        // again.
        Bitmap thumb = ImageUtils.compressThumb(bmp);
        message.setThumbImage(thumb);
        thumb.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = generateTransaction("img");
        req.message = message;
        req.scene = scene;
        api.sendReq(req);

        postToast("拉起微信中...");
    }

    /**
     * Only an "https:" prefix triggers a download; any other value, "http:" URLs and null
     * included, goes to loadLocalBitmap. shareImage repeats checkReady, which after a first
     * success costs only the install check.
     */
    public void shareImageUrl(String imageUrl, int scene) {
        if (!checkReady())
            return;
        Log.i("WxApiUtils", "start share image");

        Bitmap bmp;
        if (imageUrl != null && imageUrl.startsWith("https:")) {
            bmp = ImageUtils.downloadBitmap(imageUrl);
        } else {
            bmp = ImageUtils.loadLocalBitmap(imageUrl);
        }
        shareImage(bmp, scene);
    }

    public void shareImageToSession(Bitmap bmp) {
        shareImage(bmp, SendMessageToWX.Req.WXSceneSession);
    }

    public void shareImageUrlToSession(String imageUrl) {
        shareImageUrl(imageUrl, SendMessageToWX.Req.WXSceneSession);
    }


    public void shareImageToTimeline(Bitmap bmp) {
        shareImage(bmp, SendMessageToWX.Req.WXSceneTimeline);
    }

    public void shareImageUrlToTimeline(String imageUrl) {
        shareImageUrl(imageUrl, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * @param imageUrl thumbnail address; downloaded when it starts with "https:", otherwise loaded as a local path
     */
    public void shareToApplet(String userName, String path, String title, String imageUrl, String webpageUrl, int miniprogramType) {
        if (!checkReady())
            return;
        Log.i("WxApiUtils", "start share to applet");
        Log.i("WxApiUtils", String.format("params: %s, %s, %s, %s, %s", userName, path, title, imageUrl, webpageUrl));
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = webpageUrl;
        miniProgramObj.miniprogramType = miniprogramType;
        miniProgramObj.userName = userName;
        miniProgramObj.path = path;
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;

        Bitmap bmp;
        if (imageUrl != null && imageUrl.startsWith("https:")) {
            bmp = ImageUtils.downloadBitmap(imageUrl);
        } else {
            bmp = ImageUtils.loadLocalBitmap(imageUrl);
        }
        // A missing thumbnail aborts the share even though every mini-program field is already
        // set.
        if (bmp == null) {
            postToast("您分享的图片不存在，请稍后重试");
            return;
        }

        // Uses the applet-specific compression instead of compressThumb; the result is recycled
        // once set.
        Bitmap thumb = ImageUtils.compressAppletThumb(bmp);
        msg.setThumbImage(thumb);
        thumb.recycle();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = generateTransaction("miniProgram");
        req.message = msg;
        // Mini-program cards always go to a chat session; this method takes no scene parameter.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);

        postToast("拉起微信中...");
    }

    /**
     * Also requires a thumbnail: if the image cannot be loaded, nothing is sent and only a toast
     * appears.
     */
    public void shareWebpage(String url, String title, String description, String imageUrl, int scene) {
        if (!checkReady())
            return;
        Log.i("WxApiUtils", "start share url");
        WXMediaMessage msg = new WXMediaMessage();

        Bitmap bmp;
        if (imageUrl != null && imageUrl.startsWith("https:")) {
            bmp = ImageUtils.downloadBitmap(imageUrl);
        } else {
            bmp = ImageUtils.loadLocalBitmap(imageUrl);
        }
        if (bmp == null) {
            postToast("您分享的图片不存在，请稍后重试");
            return;
        }
        Bitmap thumb = ImageUtils.compressThumb(bmp);
        msg.setThumbImage(thumb);
        thumb.recycle();
        msg.title = title;
        msg.description = description;
        msg.mediaObject = new WXWebpageObject(url);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = generateTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);

        postToast("拉起微信中...");
    }

    /**
     * Package-private static accessors give other classes in this package the pending callbacks
     * and the toast poster without widening those members.
     */
    static PayCallback getPayCallback(WxApiUtils wxApiUtils) {
        return wxApiUtils.payCallback;
    }

    static LoginCallback getLoginCallback(WxApiUtils wxApiUtils) {
        return wxApiUtils.loginCallback;
    }

    static void postErrorToast(WxApiUtils wxApiUtils, String errMsg) {
        wxApiUtils.postToast(errMsg);
    }

    /**
     * onSuccess receives the auth code and the isBind flag decoded from the response state;
     * onFailure receives errStr.
     */
    public interface LoginCallback {
        void onFailure(String msg);

        void onSuccess(String value, boolean isBind);
    }

    /**
     * code is the raw errCode of the pay response.
     */
    public interface PayCallback {
        void onResult(int code);
    }
}
