/*
 * Static helpers for serving web view requests. They check whether a packaged asset exists,
 * whether the last path segment looks like a static file, and whether a request asks for HTML.
 * They also map "easy" paths to an index page and open an OkHttp body as a stream. Asset checks
 * are remembered in a shared map, so a repeated path is answered from the map instead of opening
 * the asset again.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class WebResourceUtils {
    private static Pattern staticAssetPattern = Pattern.compile("^.*\\.(js|css|jpeg|jpg|gif|png|svg|ttf)$", Pattern.CASE_INSENSITIVE);
    /**
     * Raw map from path to Boolean; it is never cleared, so it grows with each distinct path
     * checked.
     */
    private static HashMap assetExistenceCache = new HashMap();

    public static boolean isAssetExists(Context context, String path) {
        try {
            boolean exist;
            if (assetExistenceCache.containsKey(path)) {
                exist = Boolean.TRUE.equals(assetExistenceCache.get(path));
            } else {
                // Opening and closing the stream only probes for existence; a missing asset throws
                // and is caught below.
                InputStream is = context.getAssets().open(path);
                is.close();
                exist = true;
                assetExistenceCache.put(path, true);
            }
            return exist;
        } catch (Exception e) {
            // Any exception, not only a missing file, caches false for this path, so later calls
            // return false without trying again.
            assetExistenceCache.put(path, false);
            return false;
        }
    }

    public static boolean isStaticAsset(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return false;
        }
        // Example: "/static/app.JS" gives "app.JS", which matches because the pattern ignores
        // case; "/page" gives "page", which does not match. A query string is not part of the path
        // segments.
        String fileName = segments.get(segments.size() - 1);
        return staticAssetPattern.matcher(fileName).matches();
    }

    /**
     * 处理 easy 路径
     */
    public static String rewriteEasyPath(String path) {
        // Example: "/app/easy/list/1" becomes "/app/easy/index.html". "/app/home" has no match, so
        // it becomes "/app/home/index.html". "/app/easy/" has nothing after the slash for .+ to
        // match, so it becomes "/app/easy//index.html".
        String newPath = path.replaceAll("(\\/easy\\/.+$)", "/easy/index.html");
        if (path.equals(newPath)) {
            newPath = path + "/index.html";
        }
        return newPath;
    }

    public static boolean acceptsHtml(WebResourceRequest request) {
        Map<String, String> headers = request.getRequestHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // The header name is compared ignoring case and the value is lower-cased, then
            // searched as a substring, so "Text/HTML;q=0.9" counts.
            if (entry.getKey().equalsIgnoreCase("Accept") && entry.getValue().toLowerCase().contains("text/html")) {
                return true;
            }
        }
        return false;
    }

    public static InputStream openResponseStream(Response response) {
        String contentEncoding = response.header("Content-Encoding");
        ResponseBody body = response.body();
        if (body != null) {
            InputStream inputStream = body.byteStream();
            // Only gzip is decoded here. Any other encoding comes back as received, and a body
            // that is not valid gzip gives null.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                try {
                    // GZIPInputStream reads the gzip header in its constructor, so a body that is
                    // not gzip fails here rather than later during reads.
                    inputStream = new GZIPInputStream(inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    body.close();
                    return null;
                }
            }
            return inputStream;
        }
        return null;
    }
}
