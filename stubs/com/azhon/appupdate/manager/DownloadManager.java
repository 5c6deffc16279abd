// Stand-in for the AppUpdate library (com.azhon.appupdate, not served here): downloads the APK
// with OkHttp into the app's external cache and reports through the listener on the main thread.
// It shows no dialog or notification and does not install the file.
package com.azhon.appupdate.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.azhon.appupdate.listener.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadManager {
    private final Builder builder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DownloadManager(Builder builder) {
        this.builder = builder;
    }

    /**
     * There is no cancel method here and listener.cancel is never called, unlike the library,
     * which can stop a download and reports that through cancel.
     */
    public void download() {
        File dir = builder.activity.getExternalCacheDir();
        File apk = new File(dir != null ? dir : builder.activity.getCacheDir(), builder.apkName);
        OnDownloadListener listener = builder.listener;
        post(listener::start);
        new Thread(() -> {
            Request request = new Request.Builder().url(builder.apkUrl).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code());
                }
                int max = (int) body.contentLength();
                byte[] buffer = new byte[8192];
                int progress = 0;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(apk)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        progress += n;
                        int done = progress;
                        post(() -> listener.downloading(max, done));
                    }
                }
                post(() -> listener.done(apk));
            } catch (IOException | IllegalArgumentException e) {
                post(() -> listener.error(e));
            }
        }, "AppUpdate").start();
    }

    private void post(Runnable event) {
        if (builder.listener != null) {
            mainHandler.post(event);
        }
    }

    public static class Builder {
        private final Activity activity;
        private String apkUrl;
        private String apkName;
        private int smallIcon;
        private String apkVersionName;
        private String apkDescription;
        private boolean forcedUpgrade;
        private OnDownloadListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder apkUrl(String apkUrl) {
            this.apkUrl = apkUrl;
            return this;
        }

        public Builder apkName(String apkName) {
            this.apkName = apkName;
            return this;
        }

        public Builder smallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Builder apkVersionName(String apkVersionName) {
            this.apkVersionName = apkVersionName;
            return this;
        }

        public Builder apkDescription(String apkDescription) {
            this.apkDescription = apkDescription;
            return this;
        }

        public Builder forcedUpgrade(boolean forcedUpgrade) {
            this.forcedUpgrade = forcedUpgrade;
            return this;
        }

        public Builder onDownloadListener(OnDownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
