/*
 * Sends web view resource requests through OkHttp as plain GET calls and returns the raw Response,
 * or null when building or running the call throws. One shared instance lazily keeps two clients,
 * one that follows redirects and one that does not, and fetchResponse picks one per call, while
 * fetch always asks for the non-following one. The web view's request headers are copied across,
 * and a default accept-encoding is added when that header is present but empty.
 */
package cc.dormerex.lib_webview;

import android.content.Context;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 发送http请求并返回okhttp原始响应结果
 */
public class HttpClientManager {
    /**
     * Built on the first getClient(false) call and reused after that; null until then.
     */
    private OkHttpClient client = null;
    /**
     * Built on the first getClient(true) call and reused after that.
     */
    private OkHttpClient redirectingClient = null;
    private Context context;

    /**
     * Both clients get the same three 30-second settings and the same logging interceptor. They
     * differ only in the flag given to followRedirects.
     */
    private OkHttpClient createClient(Boolean followRedirects) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new LoggingInterceptor());
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.followRedirects(followRedirects);
        return builder.build();
    }

    /**
     * 实现单例
     */
    private static abstract class SingletonHolder {
        /**
         * The JVM creates this once, when the holder class is first loaded, which happens on the
         * first getInstance call.
         */
        public static HttpClientManager instance = new HttpClientManager();
    }

    public static HttpClientManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 获取Okhttp客户端
     */
    public OkHttpClient getClient(Boolean followRedirects) {
        // Each flag value has its own cached client, so the first call for a value builds it and
        // later calls get the same object.
        if (followRedirects) {
            if (redirectingClient == null) {
                redirectingClient = createClient(Boolean.TRUE);
            }
            return redirectingClient;
        } else {
            if (client == null) {
                client = createClient(Boolean.FALSE);
            }
            return client;
        }
    }

    public Response fetch(WebResourceRequest request) {
        return fetchResponse(request, false);
    }

    public Response fetchResponse(WebResourceRequest request, Boolean followRedirects) {
        try {
            // 构建请求并发送
            String url = request.getUrl().toString();
            Map<String, String> requestHeaders = request.getRequestHeaders();
            // The method is fixed to GET; the web view request's own method is not read.
            Request.Builder requestBuilder = new Request.Builder().get().url(url);
            // 复制请求头
            Headers.Builder requestHeaderBuilder = new Headers.Builder();
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                // add keeps repeated names, so several values for one header all go through.
                requestHeaderBuilder.add(entry.getKey(), entry.getValue());
            }
            // 压缩编码为空时补上默认值
            String encoding = requestHeaderBuilder.get("accept-encoding");
            if (encoding != null && encoding.isEmpty()) {
                requestHeaderBuilder.add("accept-encoding", "gzip, deflate, br");
            }
            requestBuilder.headers(requestHeaderBuilder.build());
            OkHttpClient client = getClient(followRedirects);
            // 读取资源
            return client.newCall(requestBuilder.build()).execute();
        } catch (Exception e) {
            // Network failures and bad URLs both end here, so every caller has to handle a null
            // result.
            e.printStackTrace();
            return null;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
