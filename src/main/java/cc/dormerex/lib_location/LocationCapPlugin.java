/*
 * Serves position requests through one AMapLocator made in load. getCurrentPosition and
 * watchPosition first check the LOCATION alias; when it is not granted they ask through
 * requestPermissionForAlias, and Bridge later runs the named @PermissionCallback method on its
 * plugin thread, which either carries on or rejects. Fixes travel back through answer, whose
 * callback resolves the same PluginCall for every fix. watchCall records the live watch so
 * clearWatch can end it by callbackId, and handleOnDestroy stops updates when the plugin goes.
 */
package cc.dormerex.lib_location;

import android.Manifest;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

import com.amap.api.location.AMapLocation;

/**
 * The device's position for the page, through AMapLocator: getCurrentPosition (a fresh enough last
 * position, else one fix), watchPosition (each fix resolves the call again; its callbackId is the
 * watch's id) and clearWatch. A position is {timestamp, coords: {latitude, longitude, accuracy,
 * altitude, speed, heading}}.
 */
@Keep
@CapacitorPlugin(
        name = "Location",
        permissions = {
                @Permission(alias = LocationCapPlugin.LOCATION, description = "为了获取您当前的位置，我们需要访问设备的定位。", perm = "访问位置信息", strings = {
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
        }
)
public class LocationCapPlugin extends Plugin {
    // The alias ties the annotation's permission group to the getPermissionState and
    // requestPermissionForAlias calls below.
    static final String LOCATION = "LOCATION";

    private AMapLocator locator;
    /**
     * AMapLocator runs one watch at a time: a new watch takes the place of the last one.
     */
    private PluginCall watchCall;

    @Override
    public void load() {
        super.load();
        // Made in load, not in a constructor, because Bridge builds plugins reflectively and
        // attaches them, which getContext needs, only just before load.
        locator = new AMapLocator(getContext());
    }

    @PluginMethod
    @Keep
    public void getCurrentPosition(PluginCall call) {
        if (getPermissionState(LOCATION) != PermissionState.GRANTED) {
            // The string must equal the name of a @PermissionCallback method; Bridge looks it up
            // by name and rejects the call when none matches.
            requestPermissionForAlias(LOCATION, call, "currentPositionPermissionCallback");
        } else {
            sendCurrentPosition(call);
        }
    }

    @PluginMethod(returnType = "callback")
    @Keep
    public void watchPosition(PluginCall call) {
        if (getPermissionState(LOCATION) != PermissionState.GRANTED) {
            requestPermissionForAlias(LOCATION, call, "watchPositionPermissionCallback");
        } else {
            startWatch(call);
        }
    }

    /**
     * Options {id}: the callbackId of the watchPosition call to end.
     */
    @PluginMethod
    @Keep
    public void clearWatch(PluginCall call) {
        String id = call.getString("id");
        if (id == null) {
            call.reject("请传入定位监听的 id");
            return;
        }
        synchronized (this) {
            // An id of an earlier, replaced watch matches nothing, yet the call still resolves, so
            // clearing an unknown id is not an error for the page.
            if (watchCall != null && id.equals(watchCall.getCallbackId())) {
                watchCall = null;
                locator.clearLocationUpdates();
            }
        }
        call.resolve();
    }

    @PermissionCallback
    @Keep
    private void currentPositionPermissionCallback(PluginCall call) {
        // Checked again because the callback runs after the dialog whether the user granted or
        // denied.
        if (getPermissionState(LOCATION) == PermissionState.GRANTED) {
            sendCurrentPosition(call);
        } else {
            call.reject("缺少定位权限");
        }
    }

    @PermissionCallback
    @Keep
    private void watchPositionPermissionCallback(PluginCall call) {
        if (getPermissionState(LOCATION) == PermissionState.GRANTED) {
            startWatch(call);
        } else {
            call.reject("缺少定位权限");
        }
    }

    private void sendCurrentPosition(PluginCall call) {
        if (!locator.isLocationEnabled()) {
            call.reject("定位服务未开启");
            return;
        }
        // maximumAge defaults to 0 when absent; a non-null last location resolves the call at once
        // without waiting for a new fix.
        AMapLocation last = locator.getLastLocation(call.optInt("maximumAge", 0));
        if (last != null) {
            call.resolve(toPosition(last));
            return;
        }
        // enableHighAccuracy defaults to false when the page omits it.
        locator.requestSingleLocation(call.optBoolean("enableHighAccuracy", false), answer(call));
    }

    /**
     * Each fix resolves the call (again, for a watch); an error rejects it.
     */
    private AMapLocator.LocationCallback answer(PluginCall call) {
        // One callback shape serves single fixes and watches alike; for a watch, resolve is called
        // again on the same call for each fix.
        return new AMapLocator.LocationCallback() {
            @Override
            public void onLocation(AMapLocation location) {
                call.resolve(toPosition(location));
            }

            @Override
            public void onError(String errorMsg) {
                call.reject(errorMsg);
            }
        };
    }

    private void startWatch(PluginCall call) {
        if (!locator.isLocationEnabled()) {
            call.reject("定位服务未开启");
            return;
        }
        synchronized (this) {
            // Stored before updates start so that a clearWatch arriving meanwhile can already
            // match it.
            watchCall = call;
        }
        // With no options this asks for low-accuracy updates with interval 1000.
        locator.requestLocationUpdates(call.optBoolean("enableHighAccuracy", false), call.optInt("interval", 1000), answer(call));
    }

    private static JSObject toPosition(AMapLocation location) {
        // heading comes from the fix's bearing; every value is passed on as AMapLocation reports
        // it.
        JSObject coords = new JSObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("altitude", location.getAltitude())
                .put("speed", location.getSpeed())
                .put("heading", location.getBearing());
        return new JSObject()
                .put("timestamp", location.getTime())
                .put("coords", coords);
    }

    @Override
    protected void handleOnDestroy() {
        // Stops any running watch before the base teardown runs.
        locator.clearLocationUpdates();
        super.handleOnDestroy();
    }
}
