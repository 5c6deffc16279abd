/*
 * Holds static setup and access points for the push and phone-verification SDKs; its only state is
 * the VerifyParams kept by initJVerify. getVerifyParams returns null until initJVerify has run,
 * and initJVerify starts a pre-login with a 3000 ms timeout only when the verification SDK reports
 * a successful init.
 */
package cc.dormerex.lib_jg;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

import app.verify.LoginVerifier;
import app.verify.VerifyParams;

public abstract class JiGuangHelper {

    private static String TAG = "JiGuangHelper";

    static String getTag() {
        return TAG;
    }

    public static String getRegistrationId(Context context) {
        return JPushInterface.getRegistrationID(context);
    }


    public static void initJPush(Context context) {
        // Debug mode is switched on before init on every call.
        JPushInterface.setDebugMode(true);
        JPushInterface.init(context);
    }

    /**
     * Assigned in initJVerify before the SDK is initialised, so getVerifyParams returns it even
     * when init fails.
     */
    private static VerifyParams verifyParams;


    public static VerifyParams getVerifyParams() {
        return verifyParams;
    }

    public static void initJVerify(Context context, VerifyParams verifyParams) {
        JiGuangHelper.verifyParams = verifyParams;
        JVerificationInterface.setDebugMode(true);
        JVerificationInterface.init(context);
        if (JVerificationInterface.isInitSuccess()) {
            // 预取号，超时 3000 毫秒
            JVerificationInterface.preLogin(context, 3000, new PreLoginListener() {
                @Override
                public void onResult(int code, String content, JSONObject result) {
                    // Logs the same fixed line whatever code it receives; the result is not stored
                    // or returned.
                    Log.i(getTag(), "预取号成功~");
                }
            });
        }
    }


    /**
     * Returns a new LoginVerifier on each call; JiGuangCapPlugin calls this once per load.
     */
    public static LoginVerifier createJVerifyClient(AppCompatActivity activity) {
        return new LoginVerifier(activity);
    }
}
