/*
 * Abstract FrameLayout base for web content that keeps the host Activity and a version string,
 * leaving refresh and readiness to subclasses.
 */
package ui;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

public abstract class BaseWebView extends FrameLayout {
    public final String version;
    public Activity activity;

    public BaseWebView(Activity activity, String version) {
        super(activity);
        this.activity = activity;
        this.version = version;
    }

    public abstract void refresh();

    public abstract boolean isReady();

    /**
     * WebView timers are process-wide, so resuming through one view resumes them for all. A null
     * view is ignored and any error is swallowed.
     */
    public static void resumeWebTimers(WebView webView) {
        try {
            if (null != webView) {
                webView.resumeTimers();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null or empty cookie is skipped; otherwise the sync manager is created before the write
     * and synced again after it.
     */
    public void setCookie(String url, String cookie) {
        if (!TextUtils.isEmpty(cookie)) {
            CookieSyncManager.createInstance(this.activity.getApplicationContext()).sync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(url, cookie);
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Exact, case-sensitive match; a null version gives false.
     */
    public boolean isVersionOne() {
        return "v1".equals(version);
    }
}
