/*
 * Renders an HTML fragment to a Bitmap with one hidden WebView per Activity. captureHtml checks
 * that the text looks like HTML, loads about:blank if an earlier page is still shown, then loads
 * the wrapped fragment. After full progress and a short wait for content height, the view is
 * measured and laid out at full size and drawn into a bitmap, shrunk for tall pages, which becomes
 * the one emitted item. The pageCleared flag, shared with the web clients, decides whether the
 * blank load is needed, and view work is posted so it runs on the WebView's thread.
 */
package screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import api.ApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import io.reactivex.rxjava3.core.Emitter;
import io.reactivex.rxjava3.core.Observable;

public class WebViewScreenshot {
    /**
     * Keyed by Activity. Entries are added by getInstance, which also drops those of destroyed
     * Activities.
     */
    private static final Map<Activity, WebViewScreenshot> instances = new HashMap<>();
    private final Activity activity;
    /**
     * Matches an opening or closing tag such as "<p>" or "</div >", or an entity such as "&amp;"
     * or "&#39;". One match anywhere is enough.
     */
    private final Pattern htmlPattern = Pattern.compile("(?i)<\\s*/?\\s*[a-z][a-z0-9]*[^>]*>|&\\#?[a-zA-Z0-9]+;");
    /**
     * Created in the constructor, added to the Activity's content and reused for every capture.
     */
    private WebView webView;
    /**
     * Starts true; ProgressListener sets it false once a page is fully loaded, and
     * ClearWebViewClient sets it true again after about:blank finishes or fails.
     */
    private boolean pageCleared = true;

    WebViewScreenshot(Activity activity) {
        this.activity = activity;
        this.setUpWebView(activity);
    }

    /**
     * Wraps the fragment in a full UTF-8 document with a device-width viewport and loads it
     * against the API base URL, so relative links in the fragment resolve against that URL.
     */
    private void loadHtml(WebView webView, String html) {
        String wrappedHtml = "<!DOCTYPE html><html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width'></head><body>"
                + html + "</body></html>";
        webView.loadDataWithBaseURL(ApiClient.getBaseUrl(), wrappedHtml, "text/html", "UTF-8", null);
    }

    // Accessors used by the page loader and the web clients.
    static WebView getWebView(WebViewScreenshot screenshot) {
        return screenshot.webView;
    }

    static void setPageCleared(WebViewScreenshot screenshot, boolean pageCleared) {
        screenshot.pageCleared = pageCleared;
    }

    static void scheduleCapture(WebViewScreenshot screenshot, WebView webView, Emitter emitter, int timeout) {
        screenshot.postCaptureDelayed(webView, emitter, timeout);
    }

    static void loadHtmlInto(WebViewScreenshot screenshot, WebView webView, String html) {
        screenshot.loadHtml(webView, html);
    }

    // Downsampling factor so that very tall pages still fit into a bitmap.
    private int computeSampleSize(int height) {
        int sample = 1;
        // Each band doubles both the height limit and the factor, so up to 576000 pixels the drawn
        // height stays under 36000; e.g. 100000 falls in the third band, giving 4 and a height of
        // 25000.
        if (height < 36000) {
            sample = 1;
        } else if (height < 72000) {
            sample = 2;
        } else if (height < 144000) {
            sample = 4;
        } else if (height < 288000) {
            sample = 8;
        } else if (height < 576000) {
            sample = 16;
        } else {
            sample = 32;
        }
        return sample;
    }

    /**
     * Returns an immediate true when nothing is loaded; otherwise it posts a blank-page load and
     * emits true once ClearWebViewClient reports it.
     */
    private Observable clearWebView(WebView webView) {
        if (pageCleared) {
            return Observable.just(true);
        }
        Log.i("WebViewScreenShot", "start clear webview");
        return Observable.create(emitter -> postLoadBlankPage(webView, emitter));
    }

    private Bitmap captureBitmap(int imgSample, int imgWidth, int imgHeight, WebView webView) {
        // Both sizes shrink by the sample and the canvas is scaled by its reciprocal, so the
        // full-size drawing fits; e.g. 1080x100000 with sample 4 gives a 270x25000 bitmap.
        imgWidth /= imgSample;
        imgHeight /= imgSample;
        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float scale = 1.0F / imgSample;
        canvas.scale(scale, scale);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, webView.getMeasuredHeight(), paint);
        webView.draw(canvas);
        canvas.setBitmap(null);
        Log.i("WebViewScreenShot", "生成图片成功 " + imgHeight + "; sample " + imgSample);
        return bitmap;
    }

    private void postCaptureDelayed(WebView webView, Emitter emitter, int timeout) {
        // Each poll runs 20 ms after the last, and timeout is the remaining budget in
        // milliseconds.
        webView.postDelayed(() -> waitForContent(timeout, webView, emitter), 20);
    }

    public static WebViewScreenshot getInstance(Activity activity) {
        // Entries for destroyed Activities are dropped first. A new Activity then gets a new
        // cached instance, and later calls with the same Activity return that instance and its
        // WebView.
        instances.keySet().removeIf(Activity::isDestroyed);
        if (!instances.containsKey(activity)) {
            instances.put(activity, new WebViewScreenshot(activity));
        }
        return instances.get(activity);
    }

    private void setUpWebView(Activity activity) {
        // Whole-document drawing and software rendering let the entire page, not only the visible
        // part, be drawn to a canvas. The view is fully transparent and placed behind other
        // content, but it is attached so it can load and lay out.
        WebView.enableSlowWholeDocumentDraw();
        WebView.enableSlowWholeDocumentDraw();
        final WebView webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setSaveFormData(false);
        settings.setUseWideViewPort(true);
        webView.setBackgroundColor(Color.WHITE);
        if (webView.getParent() == null) {
            webView.setZ(-100);
            webView.setAlpha(0);
            activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        this.webView = webView;
    }

    private void loadBlankPage(final WebView webView, Emitter emitter) {
        // The client is set before the load so that the blank page's finish callback reaches this
        // emitter.
        webView.setWebViewClient(new ClearWebViewClient(this, webView, emitter));
        webView.loadUrl("about:blank");
    }

    private void postLoadBlankPage(WebView webView, Emitter emitter) {
        webView.post(() -> loadBlankPage(webView, emitter));
    }

    private static void onCaptureSuccess(Boolean cleared) {
    }

    private static void onCaptureOutOfMemory(Boolean cleared) {
    }

    private static void onCaptureFailed(Boolean cleared) {
    }

    private void captureAndSave(WebView webView, Emitter emitter) {
        // UNSPECIFIED specs let the view take its full content size, and layout fixes it at that
        // size before drawing.
        webView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
        int imgWidth = webView.getMeasuredWidth();
        int imgHeight = webView.getMeasuredHeight();
        int imgSample = 1;
        webView.layout(0, 0, imgWidth, imgHeight);
        try {
            imgSample = this.computeSampleSize(imgHeight);
            emitter.onNext(this.captureBitmap(imgSample, imgWidth, imgHeight, webView));
            emitter.onComplete();
            // The reset runs only after the bitmap is emitted, because loading about:blank
            // replaces the page that was drawn.
            clearWebView(webView).subscribe(result -> onCaptureSuccess((Boolean) result), error -> {
                ((Throwable) error).printStackTrace();
            });
        } catch (OutOfMemoryError e) {
            // retry once with a coarser sample
            emitter.onNext(this.captureBitmap(imgSample + 1, imgWidth, imgHeight, webView));
            emitter.onComplete();
            clearWebView(webView).subscribe(result -> onCaptureOutOfMemory((Boolean) result), error -> {
                ((Throwable) error).printStackTrace();
            });
        } catch (Exception e) {
            // Other failures reach the subscriber as an error, and the view is still reset
            // afterwards.
            emitter.onError(e);
            emitter.onComplete();
            clearWebView(webView).subscribe(result -> onCaptureFailed((Boolean) result), error -> {
                ((Throwable) error).printStackTrace();
            });
        }
    }


    // Polls every 20 ms until the page has content or the timeout is used up.
    private void waitForContent(int timeout, WebView webView, Emitter emitter) {
        // The capture runs once the content height reaches 30 or the budget runs out; e.g. a 200
        // ms budget allows ten re-polls before the capture goes ahead anyway.
        if (timeout <= 0 || webView.getContentHeight() >= 30) {
            webView.post(() -> captureAndSave(webView, emitter));
        } else {
            this.postCaptureDelayed(webView, emitter, timeout - 20);
        }
    }

    public Observable<Bitmap> captureHtml(String html) {
        if (!containsHtml(html)) {
            // Text without a tag or entity, including null and empty, fails without touching the
            // view.
            return Observable.error(new IllegalArgumentException("内容不是HTML，无法生成图片"));
        }
        // pageCleared is read when this is called, but the view is only touched after
        // subscription, and flatMap holds the new load until the clear step emits.
        return clearWebView(getWebView(this)).flatMap(new PageLoader(this, html));
    }

    public boolean containsHtml(String string) {
        return string != null && !string.isEmpty() && this.htmlPattern.matcher(string).find();
    }
}
