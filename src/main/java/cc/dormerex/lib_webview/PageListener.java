/*
 * A base class rather than an interface, so a listener overrides only the events it needs. One
 * onReceivedError form takes the request and error objects; the other takes an error code, a
 * description and the failing URL.
 */
package cc.dormerex.lib_webview;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;

/**
 * Page events that WebPageClient passes on (Bridge.addWebViewListener). Each does nothing unless
 * overridden.
 */
public class PageListener {
    public void onPageStarted(WebView webView) {
    }

    public void onPageLoaded(WebView webView) {
    }

    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedHttpError(WebView webView) {
    }
}
