/*
 * Copies the resultStatus, result and memo entries of the SDK's payment map into fields and
 * returns them as a JS object.
 */
package cc.dormerex.lib_alipay;

import android.text.TextUtils;

import cc.dormerex.lib_webview.JSObject;

import java.util.Map;

public class PayResult {
    private String memo;
    private String result;
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if(rawResult == null)
            return;

        // Other keys are ignored; a null map or a missing key leaves the field null, and toResult
        // passes that null on.
        for (String key : rawResult.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult.get(key);
            } else if (TextUtils.equals(key, "result")) {
                result = rawResult.get(key);
            } else if (TextUtils.equals(key, "memo")) {
                memo = rawResult.get(key);
            }
        }
    }

    public JSObject toResult() {
        JSObject ret = new JSObject();
        ret.putString("resultStatus", resultStatus);
        ret.putString("memo", memo);
        ret.putString("result", result);
        return ret;
    }
}
