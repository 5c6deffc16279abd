package cc.dormerex.lib_app.webview;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.JSArray;
import cc.dormerex.lib_webview.JSObject;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebHistoryItem;

import org.json.JSONArray;

@CapacitorPlugin(name = "WebViewUtils")
@Keep
public class WebViewUtilsCapPlugin extends Plugin {
    /**
     * Reject messages for goBack and goForward when there is no history entry in that direction.
     */
    public static String
            WEB_VIEW_GO_BACK_ERROR = "webView can not go back",
            WEB_VIEW_GO_FORWARD_ERROR = "webView can not go forward";

    /**
     * Get if the webView can go back
     * <p>
     * canGoBack: boolean - If the webview can go back
     *
     * @param call A response object
     */
    @PluginMethod
    @Keep
    public void canGoBack(final PluginCall call) {
        // History queries run on the web view's thread via post, and the call resolves from there.
        getBridge().getWebView().post(() -> {
            JSObject ret = new JSObject();
            ret.put("canGoBack", (bridge.getWebView().canGoBack()));
            call.resolve(ret);
        });
    }

    /**
     * Get if the webView can go back or forward by the number of steps provided
     *
     * @param call A response object
     *             <p>
     *             steps: int - The step offset
     *             <p>
     *             canGoBackOrForward: boolean - If the webview can go back or forward
     *             by the number of steps passed in
     */
    @PluginMethod
    @Keep
    public void canGoBackOrForward(final PluginCall call) {
        // Steps are validated before posting, so a missing value rejects at once without touching
        // the web view.
        Integer steps = call.getInt("steps");
        if (steps == null) {
            call.reject("No steps provide");
            return;
        }
        getBridge().getWebView().post(() -> {
            JSObject ret = new JSObject();
            // Negative steps ask about moving back, positive steps about moving forward.
            ret.put("canGoBackOrForward", (bridge.getWebView().canGoBackOrForward(steps)));
            call.resolve(ret);
        });
    }

    /**
     * Get if the webView can go forward
     *
     * @param call A response object
     *             <p>
     *             canGoForward: boolean - If the webview can go forward
     */
    @PluginMethod
    @Keep
    public void canGoForward(final PluginCall call) {
        getBridge().getWebView().post(() -> {
            JSObject ret = new JSObject();
            ret.put("canGoForward", (bridge.getWebView().canGoForward()));
            call.resolve(ret);
        });
    }

    /**
     * Clears the web view cache
     */
    @PluginMethod(returnType = "none")
    @Keep
    public void clearCache(final PluginCall call) {
        // The cleaner queues the work onto the web view's thread.
        WebViewCleaner.clearCache(bridge.getWebView());
    }

    /**
     * Clears the web view form data
     */
    @PluginMethod(returnType = "none")
    @Keep
    public void clearFormData(final PluginCall call) {
        WebViewCleaner.clearFormData(bridge.getWebView());
    }

    /**
     * Clears the web view history
     */
    @PluginMethod(returnType = "none")
    @Keep
    public void clearHistory(final PluginCall call) {
        WebViewCleaner.clearHistory(bridge.getWebView());
    }

    /**
     * Flushes the cookies held by the cookie manager
     */
    @PluginMethod(returnType = "none")
    @Keep
    public void cookieFlush(final PluginCall call) {
        // Runs on the web view's thread.
        getBridge().getWebView().post(() -> {
            CookieManager.getInstance().flush();
        });
    }

    /**
     * Copies the current browsing history from the web view
     * <p>
     * currentIndex: number - The web view current position
     * in the back/forward list
     * <p>
     * size: number - The web view size of the back/forward list
     * <p>
     * list: {title: string, url: string, originalUrl: string}[] - The web view current
     * navigation history Object
     *
     * @param call A response object
     */
    @PluginMethod
    @Keep
    public void getBackForwardList(final PluginCall call) {
        getBridge().getWebView().post(() -> {
            // Iterating a copy keeps index and size consistent for the whole loop.
            WebBackForwardList history = bridge.getWebView().copyBackForwardList();
            JSObject ret = new JSObject();
            // size counts every entry, but null items are skipped below, so list can be shorter.
            // For example, size 3 with one null item gives a list of 2.
            ret.put("currentIndex", history.getCurrentIndex());
            ret.put("size", history.getSize());
            JSONArray list = new JSArray();
            for (int i = 0, size = history.getSize(); i < size; i++) {
                WebHistoryItem item = history.getItemAtIndex(i);
                if (item != null) {
                    JSObject entry = new JSObject();
                    entry.putString("url", item.getUrl());
                    entry.putString("originalUrl", item.getOriginalUrl());
                    entry.putString("title", item.getTitle());
                    list.put(entry);
                }
            }
            ret.put("list", list);
            call.resolve(ret);
        });
    }

    /**
     * Navigates back in the webView history if there is any
     *
     * @param call A response object
     */
    @PluginMethod
    @Keep
    public void goBack(final PluginCall call) {
        // The check and the navigation run in the same main-thread task, so canGoBack reflects the
        // state that goBack acts on.
        getBridge().executeOnMainThread(() -> {
            if (getBridge().getWebView().canGoBack()) {
                getBridge().getWebView().goBack();
                call.resolve();
            } else {
                call.reject(WEB_VIEW_GO_BACK_ERROR);
            }
        });
    }

    /**
     * Goes to the historyItem relative to the current item by the number of steps
     * <p>
     * steps: number - The step offset, can be negative
     *
     * @param call A response object
     */
    @PluginMethod(returnType = "none")
    @Keep
    public void goBackOrForward(final PluginCall call) {
        Integer steps = call.getInt("steps");
        if (steps == null) {
            call.reject("No steps provide");
            return;
        }
        // There is no range check on steps here, and no result is sent.
        getBridge().getWebView().post(() -> {
            bridge.getWebView().goBackOrForward(steps);
        });
    }

    /**
     * Navigates forward in the webView history if there is any
     *
     * @param call A response object
     */
    @PluginMethod
    @Keep
    public void goForward(final PluginCall call) {
        // Same pattern as goBack: the check and the move run in one main-thread task.
        getBridge().executeOnMainThread(() -> {
            if (getBridge().getWebView().canGoForward()) {
                getBridge().getWebView().goForward();
                call.resolve();
            } else {
                call.reject(WEB_VIEW_GO_FORWARD_ERROR);
            }
        });
    }
}
