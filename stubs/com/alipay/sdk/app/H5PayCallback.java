// Stand-in for the Alipay SDK's H5 payment callback (com.alipay.sdk, not served here). Its result
// model is the app's LabelPair: first is the return URL, second the result code.
package com.alipay.sdk.app;

import model.LabelPair;

public interface H5PayCallback {
    void onPayResult(LabelPair result);
}
