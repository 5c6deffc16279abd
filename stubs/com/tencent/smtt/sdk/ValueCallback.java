package com.tencent.smtt.sdk;

/**
 * Stand-in for the X5 web engine's (Tencent Browsing Service) value callback: the system
 * WebView's, so the system WebView and CookieManager hand their results to it.
 */
public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
