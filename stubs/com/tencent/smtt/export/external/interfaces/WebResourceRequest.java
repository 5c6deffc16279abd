package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

import java.util.Map;

/**
 * Stand-in for the X5 web engine's (Tencent Browsing Service) resource request: the system
 * WebView's request as the X5 WebViewClient stand-in hands it on.
 */
public interface WebResourceRequest {
    Uri getUrl();

    String getMethod();

    Map<String, String> getRequestHeaders();
}
