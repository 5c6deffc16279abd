/*
 * Marks the end of the blank-page load that resets the shared WebView. Whether the page finishes
 * or fails to load, it detaches itself from the view, marks the owning WebViewScreenshot as
 * cleared and emits true and then completes, so a waiting chain can go on to load new HTML.
 */
package screenshot;

import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.reactivex.rxjava3.core.Emitter;

class ClearWebViewClient extends WebViewClient {
    final Emitter callback;
    final WebView webView;
    final WebViewScreenshot screenshot;

    ClearWebViewClient(WebViewScreenshot screenshot, WebView webView, Emitter callback) {
        super();
        this.screenshot = screenshot;
        this.webView = webView;
        this.callback = callback;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        Log.i("WebViewScreenShot", "clear webview success");
        super.onPageFinished(webView, url);
        // Detaching keeps later loads in this view from reaching an emitter that has already
        // completed.
        this.webView.setWebViewClient(null);
        WebViewScreenshot.setPageCleared(screenshot, true);
        callback.onNext(true);
        callback.onComplete();
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(webView, request, error);
        // A failed blank load still counts as cleared, so the chain goes on instead of waiting.
        this.webView.setWebViewClient(null);
        WebViewScreenshot.setPageCleared(screenshot, true);
        this.callback.onNext(true);
        this.callback.onComplete();
    }
}
