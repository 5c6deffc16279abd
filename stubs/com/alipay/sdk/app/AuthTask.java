// Stand-in for the Alipay SDK's AuthTask (com.alipay.sdk, not served here): no Alipay app is
// reached, so every authorisation answers as not given (resultStatus 6001, no auth code).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

public class AuthTask {
    public AuthTask(Activity activity) {
    }

    /**
     * Runs the authorisation for the signed auth string; blocks until it is over, so it is called
     * off the main thread. Returns resultStatus, result and memo.
     */
    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        return PayTask.unpaid();
    }
}
