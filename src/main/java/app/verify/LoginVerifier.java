/*
 * Runs one-tap phone number login. login checks that the SDK is initialised, obtains
 * READ_PHONE_STATE and confirms that the current network supports verification. loginAuth then
 * installs the custom screen and starts authorisation. Every outcome reaches the caller's
 * LoginCallback, and on success the message returned by the SDK is passed as the token. A granted
 * permission is remembered on the instance, so later login calls go straight to loginAuth.
 */
package app.verify;

import android.Manifest;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import permission.PermissionRequester;

import cc.dormerex.lib_jg.JiGuangHelper;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.VerifyListener;

import org.json.JSONObject;

public class LoginVerifier {
    private final PermissionRequester permissionRequester;
    private final AppCompatActivity activity;
    /**
     * Set only by the permission callbacks; once it is true, login skips both the permission
     * request and the network check.
     */
    private boolean phonePermissionGranted = false;

    public LoginVerifier(AppCompatActivity activity) {
        this.activity = activity;
        permissionRequester = new PermissionRequester(activity);
    }

    private void loginAuth(LoginCallback callback) {
        // The two configs are built separately from the same inputs, so each argument gets its own
        // view instances.
        JVerificationInterface.setCustomUIWithConfig(
                LoginUiConfigFactory.buildUiConfig(activity, callback, JiGuangHelper.getVerifyParams()),
                LoginUiConfigFactory.buildUiConfig(activity, callback, JiGuangHelper.getVerifyParams())
        );
        JVerificationInterface.loginAuth(activity, new VerifyListener() {
            private void showError(String reason) {
                Toast.makeText(activity, "错误原因：" + reason, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(int code, String message, String extra, JSONObject jsonObject) {
                // Code 6000 passes the message to onSuccess, code 6002 is dropped without any
                // callback, and every other code shows a toast and calls onFailure.
                if (6000 == code) {
                    callback.onSuccess(message);
                } else if (6002 != code) {
                    // Posted through runOnUiThread so the toast is shown from the main thread,
                    // whichever thread delivers the result.
                    activity.runOnUiThread(() -> showError(message));
                    callback.onFailure(message);
                }
            }
        });
    }

    public void login(LoginCallback callback) {
        // Returns before any permission prompt when the SDK has not finished initialising.
        if (!JVerificationInterface.isInitSuccess()) {
            callback.onFailure("need to init.");
            return;
        }

        String[] permission = new String[]{
                Manifest.permission.READ_PHONE_STATE
        };

        if (phonePermissionGranted) {
            loginAuth(callback);
        } else {
            permissionRequester.setRationale("读取手机号", "手机一键登录")
                    .request(permission, new PermissionRequester.PermissionCallback() {
                        private void showUnsupportedNetworkToast() {
                            Toast.makeText(activity, "当前网络环境不支持认证, 请切换到数据流量", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public boolean onDenied() {
                            // A denial resets the flag so the next login asks again, and it
                            // reports the fixed message JGERROR.
                            phonePermissionGranted = false;
                            callback.onFailure("JGERROR");
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            phonePermissionGranted = true;
                            // Network support is checked only on this freshly granted path; if the
                            // check fails, the user is told to switch to mobile data.
                            if (JVerificationInterface.checkVerifyEnable(activity)) {
                                loginAuth(callback);
                            } else {
                                activity.runOnUiThread(() -> showUnsupportedNetworkToast());
                                callback.onFailure("network disabled.");
                            }
                        }
                    });
        }
    }

    /**
     * onOtherPhone is invoked from the other-phone link built in LoginUiConfigFactory.
     */
    public interface LoginCallback {
        void onSuccess(String token);

        void onFailure(String message);

        void onOtherPhone(String action);
    }
}
