/*
 * Waits for the page that PageLoader loads to reach full progress and then hands it to the capture
 * step.
 */
package screenshot;

import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.reactivex.rxjava3.core.Emitter;

class ProgressListener extends WebChromeClient {
    final Emitter callback;
    final PageLoader loader;

    ProgressListener(PageLoader loader, Emitter callback) {
        super();
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void onProgressChanged(WebView webView, int progressPercentage) {
        super.onProgressChanged(webView, progressPercentage);
        // At 100 it detaches itself so later progress events can't schedule a second capture. It
        // also marks the page as not cleared, so the next capture first loads a blank page, and
        // then schedules the capture with a 200 ms content wait.
        if (progressPercentage == 100) {
            webView.setWebChromeClient(null);
            Log.i("WebViewScreenShot", "加载完成");
            WebViewScreenshot.setPageCleared(loader.screenshot, false);
            WebViewScreenshot.scheduleCapture(loader.screenshot, WebViewScreenshot.getWebView(loader.screenshot), callback, 200);
        }
    }
}
