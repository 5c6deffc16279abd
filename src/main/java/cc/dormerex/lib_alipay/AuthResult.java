/*
 * Pulls resultStatus, result and memo out of a raw string map and hands them back as a JSObject.
 * Other keys are ignored, and missing ones stay null.
 */
package cc.dormerex.lib_alipay;

import android.text.TextUtils;

import cc.dormerex.lib_webview.JSObject;

import java.util.Map;

public class AuthResult {
    private String memo;
    private String result;
    private String resultStatus;

    /**
     * Copies resultStatus, result and memo like PayResult; with removeBrackets a value wrapped in
     * braces, such as "{9000}", is taken without them.
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        // A null map leaves all three fields null, so toResult then carries three null values.
        if (rawResult == null)
            return;

        for (String key : rawResult.keySet()) {
            String value = rawResult.get(key);
            // Only a value that both starts with "{" and ends with "}" is trimmed, by one
            // character at each end, so "{}" becomes "".
            if (removeBrackets && value != null && value.startsWith("{") && value.endsWith("}")) {
                value = value.substring(1, value.length() - 1);
            }
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = value;
            } else if (TextUtils.equals(key, "result")) {
                result = value;
            } else if (TextUtils.equals(key, "memo")) {
                memo = value;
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
