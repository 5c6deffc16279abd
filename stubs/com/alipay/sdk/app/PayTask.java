// Stand-in for the Alipay payment SDK's PayTask (com.alipay.sdk, not served here): a billing
// stand-in. No Alipay app or cashier is reached; every payment answers unpaid (resultStatus 6001,
// the user left the cashier), and an H5 order page is taken over and answered the same way.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import model.LabelPair;

public class PayTask {
    /** The status that Alipay gives a payment that was left unpaid. */
    static final String UNPAID = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * Runs the payment for the signed order string; blocks until it is over, so it is called off
     * the main thread. Returns resultStatus, result and memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return unpaid();
    }

    /**
     * Takes over an H5 order page: true when the page is a payment this SDK runs, whose outcome
     * then goes to the callback (first: the return URL, second: the result code).
     */
    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        LabelPair result = new LabelPair();
        result.setFirst("");
        result.setSecond(UNPAID);
        callback.onPayResult(result);
        // This gives true for any URL and answers the callback at once, while Alipay's returns
        // false for pages it does not take over.
        return true;
    }

    static Map<String, String> unpaid() {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", UNPAID);
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
