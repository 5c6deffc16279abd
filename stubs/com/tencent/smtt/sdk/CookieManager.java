package com.tencent.smtt.sdk;

/**
 * Stand-in for the X5 web engine's (Tencent Browsing Service) CookieManager: hands each call on to
 * the system WebView's CookieManager, the store that the X5 WebView stand-in uses.
 */
public class CookieManager {
    private static final CookieManager INSTANCE = new CookieManager();

    public static CookieManager getInstance() {
        return INSTANCE;
    }

    private static android.webkit.CookieManager system() {
        return android.webkit.CookieManager.getInstance();
    }

    public void setAcceptCookie(boolean accept) {
        system().setAcceptCookie(accept);
    }

    public boolean acceptCookie() {
        return system().acceptCookie();
    }

    public String getCookie(String url) {
        return system().getCookie(url);
    }

    public void setCookie(String url, String value) {
        system().setCookie(url, value);
    }

    public void removeAllCookies(ValueCallback<Boolean> callback) {
        system().removeAllCookies(callback);
    }

    public void flush() {
        system().flush();
    }
}
