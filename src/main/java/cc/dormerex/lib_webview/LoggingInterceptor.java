/*
 * Delegates every request to one HttpLoggingInterceptor at BASIC level, which writes the request
 * line and the response's status line to logcat under the tag HttpClientManager, without headers
 * or bodies.
 */
package cc.dormerex.lib_webview;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Logs each request that HttpClientManager fetches, and its answer, one line each.
 */
public class LoggingInterceptor implements Interceptor {
    private final HttpLoggingInterceptor logger =
            new HttpLoggingInterceptor(message -> Log.d("HttpClientManager", message))
                    .setLevel(HttpLoggingInterceptor.Level.BASIC);

    @Override
    public Response intercept(Chain chain) throws IOException {
        return logger.intercept(chain);
    }
}
