/*
 * Passes web view page events on to the host delegate and its PageListeners. Each lifecycle and
 * error callback first calls super, then loops over host.getListeners() when that list is not
 * null. Resource loading and navigation decisions go entirely to the host's resource handler and
 * handleUrl. When the render process is lost, the event is reported to Sentry and the host
 * activity, if there is one, is recreated.
 */
package cc.dormerex.lib_webview;

import android.graphics.Bitmap;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import io.sentry.Sentry;

public class WebPageClient extends WebViewClient {
    /**
     * Supplies the listeners, activity, resource handler and URL handling; every callback
     * dereferences it, so it must not be null.
     */
    private WebViewDelegate host;

    public WebPageClient(WebViewDelegate host) {
        super();
        this.host = host;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Listeners are told only when the view reports progress 100; a finish callback at any
        // lower progress is dropped.
        if (host.getListeners() != null && view.getProgress() == 100) {
            for (PageListener listener : host.getListeners()) {
                listener.onPageLoaded(view);
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Runs before the listener loop and runs even when there are no listeners.
        host.onPageStart();
        if (host.getListeners() != null)
            for (PageListener listener : host.getListeners()) {
                listener.onPageStarted(view);
            }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (host.getListeners() != null)
            for (PageListener listener : host.getListeners()) {
                listener.onReceivedError(view, request, error);
            }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (host.getListeners() != null)
            for (PageListener listener : host.getListeners()) {
                listener.onReceivedError(view, errorCode, description, failingUrl);
            }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (host.getListeners() != null)
            for (PageListener listener : host.getListeners()) {
                // Only the view is passed on; the request and the error response are not
                // forwarded.
                listener.onReceivedHttpError(view);
            }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, WebViewClient.RenderProcessGoneDetail detail) {
        Sentry.captureMessage("onRenderProcessGone crash: " + detail.didCrash());
        // Returning true tells the engine the lost renderer was handled, and recreate rebuilds the
        // activity. Without an activity, the superclass's default result is returned instead.
        if (host.getActivity() != null) {
            host.getActivity().recreate();
            return true;
        }
        return super.onRenderProcessGone(view, detail);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Whatever the handler returns becomes the response; a null result leaves the web view to
        // load the request itself.
        return host.getResourceHandler().handle(request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // A true result stops the web view from loading this URL itself.
        return host.handleUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return host.handleUrl(Uri.parse(url));
    }
}
