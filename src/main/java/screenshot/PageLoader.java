/*
 * Used as a flatMap function after the clear step: it ignores the cleared flag and returns a new
 * Observable. When that Observable is subscribed, it posts work to the WebView's thread that
 * installs a ProgressListener holding the subscriber's emitter and then loads the HTML, so the
 * emitter is fed by the capture the listener schedules.
 */
package screenshot;

import io.reactivex.rxjava3.core.Emitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import io.reactivex.rxjava3.functions.Function;

class PageLoader implements Function {
    final WebViewScreenshot screenshot;
    final String html;

    PageLoader(WebViewScreenshot screenshot, String html) {
        this.screenshot = screenshot;
        this.html = html;
    }

    private void loadAndCapture(Emitter emitter, String html) {
        // The listener is set before the load starts, so the 100 percent progress event reaches
        // it.
        WebViewScreenshot.getWebView(screenshot).setWebChromeClient(new ProgressListener(this, emitter));
        WebViewScreenshot.loadHtmlInto(screenshot, WebViewScreenshot.getWebView(screenshot), html);
    }

    private void postLoadAndCapture(String html, Emitter emitter) {
        WebViewScreenshot.getWebView(screenshot).post(() -> loadAndCapture(emitter, html));
    }

    @Override
    public Object apply(Object cleared) {
        return startCapture((Boolean) cleared);
    }

    public ObservableSource startCapture(Boolean ignored) {
        return Observable.create(emitter -> postLoadAndCapture(html, emitter));
    }
}
