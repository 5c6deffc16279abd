/*
 * Wraps the AMap location client to give callers continuous updates, a one-shot fix, or a recent
 * cached fix. One client is created lazily by initClient and shared by every request, so each
 * request replaces the client's option set by the one before. Each public request first checks
 * location permission, then ensures the client exists, and reports failures through
 * LocationCallback.onError. Continuous updates run until clearLocationUpdates. A single request
 * stops the client itself after its first result.
 */
package cc.dormerex.lib_location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;

import io.sentry.android.core.SentryLogcatAdapter;
import util.LocationUtils;

public class AMapLocator {
    private final Context appContext;
    /**
     * Stays null until construction succeeds; a failed construction leaves it null, so the next
     * call tries again.
     */
    private AMapLocationClient client = null;
    private AMapLocationListener continuousLocationListener;
    private AMapLocationListener singleLocationListener;

    public interface LocationCallback {
        void onLocation(AMapLocation location);

        void onError(String errorMsg);
    }

    public AMapLocator(Context context) {
        this.appContext = context.getApplicationContext();
    }

    // 返回定位客户端是否可用
    public boolean isAvailable() {
        // Has the side effect of creating the client, so a true result means later requests can
        // start immediately.
        initClient();
        return client != null;
    }

    /**
     * Either fine or coarse location is enough; the error goes to the callback only when one is
     * given, and is logged either way.
     */
    private boolean checkLocationPermission(LocationCallback callback) {
        // ContextCompat returns PERMISSION_GRANTED for a granted permission, so this fails only when neither fine
        // nor coarse location is granted; coarse alone is enough.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (callback != null) callback.onError("Location permissions not granted (AMap)");
            SentryLogcatAdapter.e("AMapGeolocation", "Location permissions not granted (AMap)");
            return false;
        }
        return true;
    }

    private void initClient() {
        // Idempotent, so every entry point can call it without creating a second client.
        if (client != null) return;
        try {
            client = new AMapLocationClient(appContext);
        } catch (Exception e) {
            SentryLogcatAdapter.e("AMapGeolocation", "AMapLocationClient 初始化失败", e);
            client = null;
        }
    }

    /**
     * Runs from inside the single-shot listener after the callback, so each single request reports
     * at most one result; it also stops the shared client.
     */
    private void stopOnceLocation() {
        if (client != null && singleLocationListener != null) {
            client.unRegisterLocationListener(singleLocationListener);
            singleLocationListener = null;
            client.stopLocation();
        }
    }

    public Boolean isLocationEnabled() {
        return LocationUtils.isLocationEnabled(appContext);
    }

    public boolean isRequestingUpdates() {
        // The listener is only set after the client exists, so the short-circuit keeps client
        // non-null when isStarted is called.
        return continuousLocationListener != null && client.isStarted();
    }

    public void requestLocationUpdates(boolean highAccuracy, int intervalMs, final LocationCallback callback) {
        if (!checkLocationPermission(callback)) return;
        initClient();
        if (client == null) {
            callback.onError("AMapLocationClient 未初始化");
            return;
        }
        // Removes any earlier continuous listener and stops the client before the new option and
        // listener are installed.
        clearLocationUpdates();
        AMapLocationClientOption option = new AMapLocationClientOption();
        if (highAccuracy) option.setLocationMode(AMapLocationMode.Hight_Accuracy);
        else option.setLocationMode(AMapLocationMode.Battery_Saving);
        option.setOnceLocation(false);
        option.setNeedAddress(false); // 不需要地址描述信息
        option.setWifiScan(true);
        option.setMockEnable(false);
        // Clamps the interval to at least one second: 200 gives 1000 ms, and 5000 stays 5000 ms.
        option.setInterval(Math.max(intervalMs, 1000));
        client.setLocationOption(option);
        continuousLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // With a null callback the listener stays registered and each result is dropped.
                if (callback == null) return;
                if (amapLocation != null && amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    callback.onLocation(amapLocation);
                } else {
                    // Error text is the AMap code plus its info, or a fixed text when the result
                    // itself is null.
                    String errorMsg = "连续定位失败," + (amapLocation == null ? "无定位结果" : amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo());
                    SentryLogcatAdapter.e("AMapGeolocation", errorMsg);
                    callback.onError(errorMsg);
                }
            }
        };
        client.setLocationListener(continuousLocationListener);
        client.startLocation();
    }

    public void clearLocationUpdates() {
        if (client != null) {
            if (continuousLocationListener != null) {
                client.unRegisterLocationListener(continuousLocationListener);
                continuousLocationListener = null;
            }
            // Stops the shared client even when no continuous listener was registered.
            client.stopLocation();
        }
        Log.i("AMapGeolocation", "clearLocationUpdates (AMap)");
    }

    public void requestSingleLocation(boolean highAccuracy, final LocationCallback callback) {
        if (!checkLocationPermission(callback)) return;
        initClient();
        if (client == null) {
            callback.onError("AMapLocationClient 未初始化");
            return;
        }
        AMapLocationClientOption option = new AMapLocationClientOption();
        if (highAccuracy) option.setLocationMode(AMapLocationMode.Hight_Accuracy);
        else option.setLocationMode(AMapLocationMode.Battery_Saving);

        // Unlike continuous mode, no interval is set; the client is asked for one fix and this
        // listener then stops it.
        option.setOnceLocation(true);
        option.setNeedAddress(false); // 不需要地址描述信息
        option.setWifiScan(true);
        option.setMockEnable(false);
        client.setLocationOption(option);

        singleLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                if (callback == null) return;
                if (amapLocation != null && amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    callback.onLocation(amapLocation);
                } else {
                    String errorMsg = "定位失败," + (amapLocation == null ? "无定位结果" : amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo());
                    SentryLogcatAdapter.e("AMapGeolocation", errorMsg);
                    callback.onError(errorMsg);
                }
                // Runs after both success and error, so a failed single request also releases its
                // listener.
                stopOnceLocation();
            }
        };
        client.setLocationListener(singleLocationListener);
        client.startLocation();
    }

    public AMapLocation getLastLocation(int maxAgeMillis) {
        // Null callback means a permission failure is only logged and the caller just sees null.
        if (!checkLocationPermission(null)) return null;
        initClient();
        if (client == null) {
            SentryLogcatAdapter.w("AMapGeolocation", "getLastLocation: AMapLocationClient 未初始化");
            return null;
        }
        AMapLocation location = client.getLastKnownLocation();
        // A cached fix that carries an error code counts as no fix.
        if (location == null || location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            SentryLogcatAdapter.w("AMapGeolocation", "getLastLocation: 未获取到有效的最后一次定位信息");
            return null;
        }
        // Age is wall-clock time minus the fix time. With a fix taken 30000 ms ago, a maxAgeMillis
        // of 60000 returns it and 10000 returns null.
        long ageMillis = System.currentTimeMillis() - location.getTime();
        if (ageMillis <= maxAgeMillis) return location;
        return null;
    }
}
