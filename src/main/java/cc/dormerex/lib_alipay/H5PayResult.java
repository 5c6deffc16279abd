/*
 * Turns the pair from the H5 payment callback into a JS object, using the first element as
 * returnUrl and the second as resultCode; a null pair leaves both null.
 */
package cc.dormerex.lib_alipay;

import cc.dormerex.lib_webview.JSObject;

import model.LabelPair;

public class H5PayResult {
    private String resultCode;
    private String returnUrl;

    public H5PayResult(LabelPair lp) {
        if(lp == null)
            return;
        returnUrl = lp.getFirst();
        resultCode = lp.getSecond();
    }

    public JSObject toResult() {
        JSObject ret = new JSObject();
        ret.putString("returnUrl", returnUrl);
        ret.putString("resultCode", resultCode);
        return ret;
    }
}
