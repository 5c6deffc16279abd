/*
 * Base for each scale kind: subclasses implement connecting, scanning, reading and resuming, while
 * this class holds the activity, the permission and activity helpers they use, and the two
 * listeners. Readings and connection states are pushed to those listeners, which stay null until
 * the plugin sets them, so a subclass has to check them before calling. setDevice stores the
 * chosen device in DeviceRecorder, where it survives restarts.
 */
package handler;

import androidx.appcompat.app.AppCompatActivity;

import history.DeviceRecorder;
import launcher.ActivityLauncher;
import model.DeviceInfo;
import model.WeightData;
import permission.PermissionRequester;

import java.util.Map;

import io.reactivex.rxjava3.core.Observable;

/**
 * One kind of scale as the Weight plugin drives it: pick a device, connect to it, read its weight.
 * Readings and connection states go to the listeners the plugin sets.
 */
public abstract class WeightHandler {
    protected final AppCompatActivity activity;
    protected final PermissionRequester permissionRequester;
    protected final ActivityLauncher activityLauncher;
    /**
     * Each listener is a single slot: setting another one replaces the earlier one.
     */
    protected WeightListener weightListener;
    protected StateListener stateListener;

    public interface WeightListener {
        void onWeight(WeightData weightData);
    }

    public interface StateListener {
        /**
         * state: 0 disconnected, 1 connecting, 2 connected; data holds mac, name and remark of
         * the connected device, or is null.
         */
        void onStateChanged(int state, Map<String, String> data);
    }

    public WeightHandler(AppCompatActivity activity, PermissionRequester permissionRequester, ActivityLauncher activityLauncher) {
        this.activity = activity;
        this.permissionRequester = permissionRequester;
        this.activityLauncher = activityLauncher;
    }

    /**
     * Emits whether the device is connected now.
     */
    public abstract Observable<Boolean> connect(DeviceInfo deviceInfo);

    public abstract void disconnect();

    public abstract boolean isConnected();

    /**
     * The last valid reading, or an invalid WeightData.
     */
    public abstract WeightData readWeight();

    /**
     * Lets the user pick a device (device, when given, is the one in use) and emits its mac, name
     * and remark, or an empty map when none was picked.
     */
    public abstract Observable<Map<String, String>> scan(DeviceInfo device);

    /**
     * Connects again to the device in use when the link went down.
     */
    public abstract void resume();

    /**
     * Records the device to use, for kinds that connect without a pick.
     */
    public void setDevice(String mac) {
        // Stored in the app's preferences under one key that every kind shares, so the newest
        // record replaces any earlier device.
        DeviceRecorder.record(mac);
    }

    public void observeWeight(WeightListener listener) {
        this.weightListener = listener;
    }

    public void setStatusListener(StateListener listener) {
        this.stateListener = listener;
    }
}
