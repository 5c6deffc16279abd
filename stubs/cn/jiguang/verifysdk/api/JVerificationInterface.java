package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the JVerification one-tap sign-in SDK: the operators' sign-in service can't be had
 * here. init succeeds; pre-login and sign-in are refused (REFUSED) unless a test set an answer
 * with setAnswer. checkVerifyEnable looks at the device's active network, as sign-in needs mobile
 * data. No sign-in page is drawn: the page configs are only kept.
 */
public class JVerificationInterface {
    public static final int REFUSED = 6001;
    private static final String TAG = "JVerificationInterface";
    private static boolean debug;
    private static boolean initialised;
    private static JVerifyUIConfig portraitConfig;
    private static JVerifyUIConfig landscapeConfig;
    private static Integer answerCode;
    private static String answerContent;

    /** For tests only: the answer that pre-login and sign-in give (a null code refuses again). */
    public static void setAnswer(Integer code, String content) {
        answerCode = code;
        answerContent = content;
    }

    public static void setDebugMode(boolean on) {
        debug = on;
    }

    public static void init(Context context) {
        initialised = true;
        if (debug) {
            Log.d(TAG, "init " + context.getPackageName());
        }
    }

    public static boolean isInitSuccess() {
        return initialised;
    }

    /** True when the active network is mobile data. */
    public static boolean checkVerifyEnable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * preLogin and loginAuth call their listener at once, on the caller's thread and before they
     * return, and the timeout is ignored, whereas the SDK answers later, after it has reached the
     * operator.
     */
    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        listener.onResult(code(), content(), new JSONObject());
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig portrait, JVerifyUIConfig landscape) {
        portraitConfig = portrait;
        landscapeConfig = landscape;
    }

    public static void loginAuth(Context context, VerifyListener listener) {
        listener.onResult(code(), content(), "", new JSONObject());
    }

    private static int code() {
        return answerCode != null ? answerCode : REFUSED;
    }

    private static String content() {
        return answerCode != null ? answerContent : "one-tap sign-in is not available";
    }
}
