package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the X5 web engine's (Tencent Browsing Service) set-up. No X5 core can be had here:
 * canLoadX5 says no, and initX5Environment reports, as the SDK does when the core fails to load,
 * that the system WebView is used (onViewInitFinished(false)). The download and first-run
 * settings concern the X5 core alone, so they change nothing.
 */
public class QbSdk {
    private static volatile boolean initialized = false;

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5);
    }

    public static boolean canLoadX5(Context context) {
        return false;
    }

    public static boolean isX5Core() {
        return false;
    }

    public static boolean getIsInitX5Environment() {
        return initialized;
    }

    /**
     * Reports on the main thread, after the caller returns, as the SDK does.
     */
    public static void initX5Environment(Context context, PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        });
    }

    /**
     * Empty here, since the system WebView is already the only engine, which is what the SDK's
     * forceSysWebView brings about.
     */
    public static void forceSysWebView() {
    }

    public static void disAllowThirdAppDownload() {
    }

    public static void setDownloadWithoutWifi(boolean enabled) {
    }

    public static void setNeedInitX5FirstTime(boolean enabled) {
    }
}
