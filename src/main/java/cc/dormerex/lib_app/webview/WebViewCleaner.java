/*
 * Static helpers that post each clear operation to the WebView's message queue and return at once,
 * without waiting for it to finish.
 */
package cc.dormerex.lib_app.webview;

import com.tencent.smtt.sdk.WebView;

public abstract class WebViewCleaner {
    static void clearCache(WebView webView) {
        webView.post(() -> doClearCache(webView));
    }

    static void clearFormData(WebView webView) {
        webView.post(() -> doClearFormData(webView));
    }

    static void clearHistory(WebView webView) {
        webView.post(() -> doClearHistory(webView));
    }

    private static void doClearCache(WebView webView) {
        // The true argument clears cached disk files as well as memory.
        webView.clearCache(true);
    }

    private static void doClearFormData(WebView webView) {
        webView.clearFormData();
    }

    private static void doClearHistory(WebView webView) {
        webView.clearHistory();
    }
}
