package cc.dormerex.lib_webview;

import android.content.Context;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

import ic.b0_2;
import ic.t_2;
import ic.x_2;
import ic.z_2;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 发送http请求并返回okhttp原始响应结果
 */
public class HttpClientManager {
    private x_2 client = null;
    private x_2 longTimeoutClient = null;
    private Context context;

    /**
     * Both clients get the same three 30-second settings and the same logging interceptor. They
     * differ only in the flag given to f.
     */
    private x_2 createClient(Boolean isLongTimeout) {
        x_2.a_2 client = new x_2.a_2();
        client.d(new LoggingInterceptor());
        client.c(30, TimeUnit.SECONDS);
        client.L(30, TimeUnit.SECONDS);
        client.N(30, TimeUnit.SECONDS);
        client.f(isLongTimeout);
        return client.b();
    }

    /**
     * 实现单例
     */
    private static abstract class SingletonHolder {
        /**
         * Built when getInstance is first called.
         */
        public static HttpClientManager instance = new HttpClientManager();
    }

    public static HttpClientManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 获取Okhttp客户端
     */
    public x_2 getClient(Boolean longTimeout) {
        // Each client is created on first use and reused afterwards.
        if (longTimeout) {
            if (longTimeoutClient == null) {
                longTimeoutClient = createClient(Boolean.TRUE);
            }
            return longTimeoutClient;
        } else {
            if (client == null) {
                client = createClient(Boolean.FALSE);
            }
            return client;
        }
    }

    public b0_2 fetch(WebResourceRequest request) {
        return fetchResponse(request, false);
    }

    /**
     * Any failure, including a request without headers or a failed send, is printed and turns into
     * a null return. Callers must check for null.
     */
    public b0_2 fetchResponse(WebResourceRequest request, Boolean longTimeout) {
        try {
            // 构建请求并发送
            String url = request.getUrl().toString();
            Map<String, String> requestHeaders = request.getRequestHeaders();
            z_2.a_2 requestBuilder = new z_2.a_2().c().j(url);
            // 复制请求头
            t_2.a_2 requestHeaderBuilder = new t_2.a_2();
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                requestHeaderBuilder.a(entry.getKey(), entry.getValue());
            }
            // 压缩编码为空时补上默认值
            String encoding = requestHeaderBuilder.e("accept-encoding");
            // The default is added only when the header is present with an empty value. A missing
            // header is left missing.
            if (encoding != null && encoding.isEmpty()) {
                requestHeaderBuilder.a("accept-encoding", "gzip, deflate, br");
            }
            requestBuilder.e(requestHeaderBuilder.d());
            x_2 client = getClient(longTimeout);
            // 读取资源
            return client.t(requestBuilder.b()).V();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
