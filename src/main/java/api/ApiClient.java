/*
 * Wraps one shared OkHttpClient for the native server calls. Every call goes through newRequest,
 * which resolves the target against the stored base URL and adds the stored user agent. The call
 * then runs either blocking, returning the Response, or queued with a callback. baseUrl and
 * userAgent are static and shared by all callers, so setBaseUrl must run before any call that
 * passes a bare path.
 */
package api;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The native calls to the producer server. MainActivity sets the base URL and user agent that the
 * WebView uses; a path is joined to the base URL, a full URL is used as it is.
 */
public class ApiClient {
    private static final OkHttpClient client = new OkHttpClient();
    private static String baseUrl = "";
    private static String userAgent;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    private static Request.Builder newRequest(String path) {
        // HttpUrl.parse returns null for anything that is not a full http or https URL, so
        // "/orders" becomes baseUrl + "/orders" with no slash added or removed. While baseUrl is
        // still "", a bare path is no valid URL and url throws IllegalArgumentException.
        Request.Builder builder = new Request.Builder().url(HttpUrl.parse(path) != null ? path : baseUrl + path);
        // With no stored agent, OkHttp sends its own default User-Agent.
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }
        return builder;
    }

    /**
     * Blocks until the response headers came; the caller reads and closes the body.
     */
    public static Response get(String path) throws IOException {
        return client.newCall(newRequest(path).build()).execute();
    }

    /**
     * The callback runs on an OkHttp thread.
     */
    public static void get(String path, Callback callback) {
        client.newCall(newRequest(path).build()).enqueue(callback);
    }

    public static void post(String path, RequestBody body, Callback callback) {
        client.newCall(newRequest(path).post(body).build()).enqueue(callback);
    }
}
