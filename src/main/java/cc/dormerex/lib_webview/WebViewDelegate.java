/*
 * Lets WebPageClient reach its host without depending on Bridge: page events go to getListeners,
 * resource loads to getResourceHandler, and handleUrl decides navigation.
 */
package cc.dormerex.lib_webview;

import android.app.Activity;
import android.net.Uri;

import java.util.List;

/**
 * What WebPageClient asks of its host (the Bridge).
 */
public interface WebViewDelegate {
    List<PageListener> getListeners();

    void onPageStart();

    Activity getActivity();

    ResourceHandler getResourceHandler();

    /**
     * True when the URL is taken away from the WebView.
     */
    boolean handleUrl(Uri url);
}
