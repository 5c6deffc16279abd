/*
 * Replaces WebView behaviour under Robolectric so that the app's pages act like a running engine.
 * evaluateJavascript lets the parent shadow handle the script first and then hands it to Page.
 * loadUrl adds a history entry for every URL except javascript: ones, then runs load. load offers
 * http URLs to the client's shouldInterceptRequest on a separate thread, prints what came back and
 * posts the page-finished callbacks. follow lets shouldOverrideUrlLoading veto a navigation,
 * goBack prints where history moved, and onMeasure and getProgress supply the size and progress an
 * engine would report.
 */
package start;

import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The page's side of a WebView under Robolectric (registered in robolectric.properties): what the
 * app evaluates reaches the Page, and a loaded URL is fetched the way an engine does, first asking
 * the client's shouldInterceptRequest, then reporting the page started and finished; each loaded
 * page is a history entry, and a step back is printed.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    @RealObject
    private WebView webView;
    /**
     * False while load runs and before the first load; getProgress reports from it.
     */
    private boolean loaded;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The parent shadow handles the call first, then Page prints the script and answers the
        // callback.
        super.evaluateJavascript(script, callback);
        Page.evaluated(webView, script, callback);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        // javascript: URLs run script in the current page, so they add no history entry.
        if (!url.startsWith("javascript:")) {
            pushEntryToHistory(url);
        }
        load(url);
    }

    /**
     * The page follows a link: the engine asks the client first, and loads what it keeps.
     */
    void follow(String url) {
        WebViewClient client = getWebViewClient();
        // With no client, or when shouldOverrideUrlLoading returns false, the WebView loads the
        // URL itself. A true result means the app took the navigation.
        if (client == null || !client.shouldOverrideUrlLoading(webView, request(url, "GET"))) {
            loadUrl(url, null);
        }
    }

    @Implementation
    @Override
    protected void goBack() {
        // Going back from the first entry does nothing and prints nothing.
        if (canGoBack()) {
            super.goBack();
            Page.print("page: back to " + getOriginalUrl());
        }
    }

    /**
     * Data given to the WebView is a page the engine has at once: it reports it started, its
     * progress to 100 and finished.
     */
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Here the client callbacks run at once, before the parent stores the data, whereas load
        // posts them for later.
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * The engine lays a page out at the size it is given; a side left open takes the screen's.
     */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics screen = webView.getResources().getDisplayMetrics();
        ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
                ClassParameter.from(int.class, size(widthMeasureSpec, screen.widthPixels)),
                ClassParameter.from(int.class, size(heightMeasureSpec, screen.heightPixels)));
    }

    private static int size(int measureSpec, int open) {
        // Example: an UNSPECIFIED width spec on a screen 1080 pixels wide measures 1080, while an
        // EXACTLY or AT_MOST spec of 500 measures 500.
        return View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.UNSPECIFIED ? open : View.MeasureSpec.getSize(measureSpec);
    }

    @Implementation
    protected int getProgress() {
        // Returns 10 before the first load and while load runs, and 100 afterwards.
        return loaded ? 100 : 10;
    }

    private void load(String url) {
        loaded = false;
        WebViewClient client = getWebViewClient();
        // Only URLs starting with http are offered to the client. Other schemes, or a missing
        // client, skip straight to finishing.
        if (client != null && url.startsWith("http")) {
            Page.print("page: load " + url + " -> " + describe(intercept(client, url)));
        }
        loaded = true;
        // Posted, so the page started and finished callbacks reach the client only after loadUrl
        // has returned.
        webView.post(this::performSuccessfulPageLoadClientCallbacks);
    }

    /**
     * The engine asks the client for each request off the main thread.
     */
    WebResourceResponse intercept(WebViewClient client, String url) {
        WebResourceResponse[] response = new WebResourceResponse[1];
        // A one-slot array lets the lambda hand the response back. join waits at most 10 seconds;
        // if the client has not answered by then, the result is null and is described as loaded by
        // the engine.
        Thread thread = new Thread(() -> response[0] = client.shouldInterceptRequest(webView, request(url, "GET")));
        thread.start();
        try {
            thread.join(10000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        return response[0];
    }

    static String describe(WebResourceResponse response) {
        if (response == null) {
            return "loaded by the engine";
        }
        String body = "";
        try {
            // A missing stream reads as empty. Text, JSON and JavaScript bodies are decoded as
            // UTF-8; anything else is shown only by its byte count.
            byte[] data = response.getData() == null ? new byte[0] : response.getData().readAllBytes();
            String type = String.valueOf(response.getMimeType());
            body = type.startsWith("text/") || type.contains("json") || type.contains("javascript")
                    ? new String(data, "UTF-8") : "(" + data.length + " bytes)";
        } catch (Exception e) {
            body = e.toString();
        }
        // Example: a 300-character body prints its first 120 characters followed by ...(300
        // chars).
        if (body.length() > 120) {
            body = body.substring(0, 120) + "...(" + body.length() + " chars)";
        }
        // a response made with no status is served as 200 OK
        int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
        // Newlines become spaces so the description stays on one printed line.
        return status + " " + response.getMimeType() + " " + body.replace('\n', ' ');
    }

    static WebResourceRequest request(String url, String method) {
        android.net.Uri uri = android.net.Uri.parse(url);
        Map<String, String> headers = new HashMap<>();
        // Every request carries these same two headers, whatever the URL.
        headers.put("Accept", "text/html,*/*");
        headers.put("Accept-Encoding", "gzip, deflate");
        // Every request is for the main frame, has a user gesture and is not a redirect. Only the
        // URL and the method vary, as the caller passes them.
        return new WebResourceRequest() {
            public android.net.Uri getUrl() {
                return uri;
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return method;
            }

            public Map<String, String> getRequestHeaders() {
                // Callers get a read-only view of the headers map.
                return Collections.unmodifiableMap(headers);
            }
        };
    }
}
