package com.tencent.smtt.export.external.interfaces;

import android.text.TextUtils;

import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the X5 web engine's (Tencent Browsing Service) resource response: the system
 * WebView's response, so an answer from an X5 WebViewClient goes to the system WebView as it is.
 */
public class WebResourceResponse extends android.webkit.WebResourceResponse {
    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        super(mimeType, encoding, data);
    }

    public WebResourceResponse(String mimeType, String encoding, int statusCode, String reasonPhrase,
                               Map<String, String> responseHeaders, InputStream data) {
        super(mimeType, encoding, statusCode, reasonPhrase, responseHeaders, data);
    }

    /**
     * A copy of a response that the system WebView reports (an HTTP error).
     */
    public WebResourceResponse(android.webkit.WebResourceResponse response) {
        super(response.getMimeType(), response.getEncoding(), response.getData());
        setResponseHeaders(response.getResponseHeaders());
        if (!TextUtils.isEmpty(response.getReasonPhrase())) {
            setStatusCodeAndReasonPhrase(response.getStatusCode(), response.getReasonPhrase());
        }
    }
}
