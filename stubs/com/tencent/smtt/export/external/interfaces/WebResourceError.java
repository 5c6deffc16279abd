package com.tencent.smtt.export.external.interfaces;

/**
 * Stand-in for the X5 web engine's (Tencent Browsing Service) load error, as the X5 WebViewClient
 * stand-in passes it on. The app reads none of its members.
 */
public abstract class WebResourceError {
}
