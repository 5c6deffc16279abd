/*
 * Decides for each intercepted request whether the app answers it. handle filters on method, host
 * and path, then tries the bundled assets through fromAssets and, for page loads only, falls back
 * to fetch over HttpClientManager. Every path that cannot answer returns null, leaving the load to
 * the engine. fetch sends the original method and headers to the rewritten URL and turns a
 * successful OkHttp response into a WebResourceResponse with its status, reason and filtered
 * headers.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Response;

/**
 * Answers the page's GET requests to the config's host (WebPageClient.shouldInterceptRequest):
 * a static file bundled in the app's assets under the same path is served from there; a page
 * request (Accept: text/html) gets the easy-path index (WebResourceUtils.rewriteEasyPath), bundled
 * or else fetched from the server with OkHttp. Anything else, and any fetch that does not succeed,
 * gets null, so the engine loads it itself.
 */
public class ResourceHandler {
    private final Context context;
    private final WebViewConfig config;

    ResourceHandler(Context context, WebViewConfig config) {
        this.context = context;
        this.config = config;
    }

    public WebResourceResponse handle(WebResourceRequest request) {
        Uri url = request.getUrl();
        String path = url.getPath();
        // A request to another host, with another method, or with a URL that has no path is never
        // handled; getPath is null for an opaque URI.
        if (!"GET".equalsIgnoreCase(request.getMethod()) || !config.getHost().equals(url.getHost()) || path == null) {
            return null;
        }
        if (WebResourceUtils.isStaticAsset(url)) {
            // A static asset that is not bundled returns null here without asking the server, so
            // the engine fetches it.
            return fromAssets(path);
        }
        if (WebResourceUtils.acceptsHtml(request)) {
            String index = WebResourceUtils.rewriteEasyPath(path);
            WebResourceResponse bundled = fromAssets(index);
            // Only the path is replaced: scheme, host and query stay, and the original request's
            // method and headers are sent along.
            return bundled != null ? bundled : fetch(request, url.buildUpon().path(index).build());
        }
        return null;
    }

    private WebResourceResponse fromAssets(String path) {
        // Asset paths have no leading slash, so "/js/app.js" becomes "js/app.js".
        String asset = path.startsWith("/") ? path.substring(1) : path;
        if (!WebResourceUtils.isAssetExists(context, asset)) {
            return null;
        }
        try {
            // The MIME type comes from the file extension alone; an unknown extension gives null,
            // which is passed on unchanged.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(asset));
            // The asset stream is handed over open, with the encoding set to UTF-8 whatever the
            // file contains.
            return new WebResourceResponse(mimeType, "UTF-8", context.getAssets().open(asset));
        } catch (IOException e) {
            return null;
        }
    }

    private WebResourceResponse fetch(WebResourceRequest request, Uri url) {
        Response response = HttpClientManager.getInstance().fetch(new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return url;
            }

            @Override
            public String getMethod() {
                return request.getMethod();
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return request.getRequestHeaders();
            }
        });
        // No response from HttpClientManager means the engine is left to load the page.
        if (response == null) {
            return null;
        }
        // The engine gets no redirect or error from here: it loads those itself.
        if (!response.isSuccessful()) {
            response.close();
            return null;
        }
        // The charset fills the encoding field: "text/html" with no charset parameter falls back
        // to UTF-8, while "text/html; charset=gbk" gives GBK.
        MediaType type = response.body().contentType();
        Charset charset = type == null ? null : type.charset();
        Map<String, String> headers = new HashMap<>();
        for (String name : response.headers().names()) {
            // The body is handed on decoded (WebResourceUtils.openResponseStream).
            if (!name.equalsIgnoreCase("Content-Encoding") && !name.equalsIgnoreCase("Content-Length")) {
                // response.header returns the last value of a repeated header, so only one value
                // survives per name.
                headers.put(name, response.header(name));
            }
        }
        // Without a Content-Type the page is labelled text/html. An empty message, which OkHttp
        // reports for HTTP/2 responses, becomes "OK" whatever the status code.
        return new WebResourceResponse(
                type == null ? "text/html" : type.type() + "/" + type.subtype(),
                charset == null ? "UTF-8" : charset.name(),
                response.code(),
                response.message().isEmpty() ? "OK" : response.message(),
                headers,
                WebResourceUtils.openResponseStream(response));
    }
}
