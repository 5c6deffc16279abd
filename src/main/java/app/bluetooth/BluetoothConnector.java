/*
 * Connects a Bluetooth weighing scale through the shared BluetoothScaleManager singleton and turns
 * its messages into listener callbacks. Both connect and scan first run one reactive chain:
 * runtime permissions, then the Bluetooth adapter being on, then location services. Each stage
 * passes a Boolean to the next, so a FALSE skips the remaining checks and an error ends the chain.
 * connect hands the device to the manager, while scan opens a scanning activity and emits a map
 * describing whatever device ends up connected. The last device connected through here is kept so
 * resume can reconnect it, until disconnect clears it.
 */
package app.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import launcher.ActivityLauncher;

import permission.PermissionRequester;

import cc.dormerex.lib_weight.core.bluetooth.BluetoothScanActivity;

import handler.WeightHandler;

import model.DeviceInfo;
import model.WeightData;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableSource;

import ui.ToastUtils;

import util.LocationUtils;

import java.util.HashMap;

public class BluetoothConnector extends WeightHandler {
    private final BluetoothAdapter bluetoothAdapter;
    private DeviceInfo connectedDevice;
    private final String[] requiredPermissions;
    private boolean permissionGranted = false;
    private int state;

    public BluetoothConnector(AppCompatActivity activity, PermissionRequester permissionRequester, ActivityLauncher launcher) {
        super(activity, permissionRequester, launcher);
        // Above SDK R (Android 12 and later) the new scan and connect permissions are requested;
        // older releases get BLUETOOTH_ADMIN plus the location permissions that scanning needs
        // there.
        requiredPermissions = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
        } : new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // getDefaultAdapter returns null on hardware without Bluetooth; checkBluetoothEnabled then
        // reports FALSE instead of prompting.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        state = 0;
        // Bound to the main looper so listener callbacks and toasts run on the UI thread, whatever
        // thread the manager posts from.
        final Handler handler = new Handler(activity.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // State codes passed to stateListener are 2 when connected (with device details),
                // 1 while connecting, and 0 on failure or disconnect; unknown message codes are
                // ignored.
                switch (msg.what) {
                    case 8345: // 重量数据
                        final WeightData weightData = (WeightData) msg.obj;
                        if (weightData != null && weightListener != null) {
                            weightListener.onWeight(weightData);
                        }
                        break;
                    case 20633: // 连接成功
                        if (stateListener != null) {
                            HashMap<String, String> map = new HashMap<>();
                            // The map stays empty unless the manager reports a live connection
                            // with a current device, so the listener can receive state 2 with no
                            // details.
                            if (BluetoothScaleManager.getInstance().isConnected()) {
                                DeviceInfo device = BluetoothScaleManager.getInstance().getCurrentDevice();
                                if (device != null) {
                                    map.put("mac", device.getDevice().getAddress());
                                    map.put("name", device.getName());
                                    map.put("remark", device.getRemark());
                                }
                            }
                            stateListener.onStateChanged(2, map);
                            // The toast sits inside the listener null check, so it only appears
                            // when a state listener is set.
                            ToastUtils.show(activity, "蓝牙秤连接成功");
                        }
                        break;
                    case 12441: // 连接中
                        if (stateListener != null) {
                            stateListener.onStateChanged(1, null);
                        }
                        break;
                    case 24729: // 连接失败
                    case 16537: // 连接断开
                        if (stateListener != null) {
                            stateListener.onStateChanged(0, null);
                        }
                        break;
                }
            }
        };
        // 注册handler监听
        BluetoothScaleManager.getInstance().registerHandler(handler);
    }

    /**
     * Emits TRUE when the adapter is already on and FALSE when the device has no adapter;
     * otherwise it defers to the system enable-Bluetooth prompt.
     */
    private Observable checkBluetoothEnabled() {
        if (bluetoothAdapter == null) {
            return Observable.just(Boolean.FALSE);
        } else if (bluetoothAdapter.isEnabled()) {
            return Observable.just(Boolean.TRUE);
        } else {
            //请求开启蓝牙
            return Observable.create(this::requestEnableBluetooth);
        }
    }

    /**
     * When location services are off, it opens the location settings screen and fails the chain at
     * once, so connect or scan must be called again after the user turns them on.
     */
    private Observable checkLocationEnabled() {
        if (LocationUtils.isLocationEnabled(activity)) {
            return Observable.just(Boolean.TRUE);
        } else {
            activityLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return Observable.error(new Exception("请打开位置服务"));
        }
    }

    /**
     * permissionGranted caches a successful grant, so later calls skip the request; a denial is
     * not cached and is asked again next time.
     */
    private Observable checkBluetoothPermission() {
        if (permissionGranted) {
            return Observable.just(Boolean.TRUE);
        } else {
            return Observable.create(this::requestBluetoothPermissions);
        }
    }

    /**
     * Permissions are checked before the adapter is touched, and location comes last; an error
     * from any stage ends the chain before the connect or scan step is reached.
     */
    private Observable checkPrerequisites() {
        return checkBluetoothPermission()
                .flatMap(this::ensureBluetooth)
                .flatMap(this::ensureLocation);
    }

    /**
     * RESULT_OK from the prompt emits TRUE; any other result code, such as the user declining,
     * fails the chain.
     */
    private void requestEnableBluetooth(ObservableEmitter emitter) {
        activityLauncher.launchForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), new ActivityLauncher.ResultCallback() {
            @Override
            public void onResult(ActivityResult activityResult) {
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    emitter.onNext(Boolean.TRUE);
                } else {
                    emitter.onError(new Exception("请打开手机蓝牙"));
                }
                emitter.onComplete();
            }
        });
    }

    /**
     * A grant sets permissionGranted before emitting TRUE, so later checks skip the request; a
     * denial fails the chain with an error.
     */
    private void requestBluetoothPermissions(ObservableEmitter emitter) {
        permissionRequester.setRationale("蓝牙和附近的设备访问", "蓝牙秤").request(requiredPermissions, new PermissionRequester.PermissionCallback() {
            @Override
            public boolean onDenied() {
                emitter.onError(new Exception("请打开蓝牙权限"));
                emitter.onComplete();
                return false;
            }

            @Override
            public void onSuccess() {
                permissionGranted = true;
                emitter.onNext(Boolean.TRUE);
                emitter.onComplete();
            }
        });
    }

    /**
     * Passes an earlier FALSE straight through; only TRUE goes on to the location check.
     */
    private ObservableSource ensureLocation(Object enabled) {
        return !(Boolean) enabled ? Observable.just(Boolean.FALSE) : checkLocationEnabled();
    }

    /**
     * Same pass-through rule, gating the adapter check on the permission result.
     */
    private ObservableSource ensureBluetooth(Object enabled) {
        return !(Boolean) enabled ? Observable.just(Boolean.FALSE) : checkBluetoothEnabled();
    }

    /**
     * When ready, returns whatever the manager's connect emits; otherwise it returns a single
     * FALSE without contacting the device.
     */
    private ObservableSource connectDevice(DeviceInfo device, Object ready) {
        if ((Boolean) ready) {
            // Remembered only when the prerequisites passed, so resume has a target.
            connectedDevice = device;
            return BluetoothScaleManager.getInstance().connect(device);
        }
        return Observable.just(Boolean.FALSE);
    }

    /**
     * Consumes the reconnect emissions from resume, which need no handling.
     */
    private static void onConnectDone(Object ignored) {
    }

    /**
     * The activity result is ignored and the outcome is read from the manager instead. A
     * connection whose last weight is not valid is dropped, and the emitted map then stays empty,
     * as it does when nothing is connected.
     */
    private static void emitConnected(ObservableEmitter emitter, ActivityResult result) {
        HashMap<String, String> map = new HashMap<>();
        if (BluetoothScaleManager.getInstance().isConnected()) {
            if (BluetoothScaleManager.getInstance().getLastWeight().isValid()) {
                DeviceInfo device = BluetoothScaleManager.getInstance().getCurrentDevice();
                if (device != null) {
                    map.put("mac", device.getDevice().getAddress());
                    map.put("name", device.getName());
                    map.put("remark", device.getRemark());
                }
            } else {
                // 断开
                BluetoothScaleManager.getInstance().disconnect();
            }
        }
        emitter.onNext(map);
        emitter.onComplete();
    }

    /**
     * The optional device's MAC, name and remark go to the scan screen as extras; when that screen
     * returns, emitConnected completes the emitter.
     */
    private void openScanner(DeviceInfo device, ObservableEmitter emitter) {
        Intent intent = new Intent(activity, BluetoothScanActivity.class);
        if (device != null) {
            intent.putExtra("EXTRA_DEVICE_MAC", device.getMac());
            intent.putExtra("EXTRA_DEVICE_NAME", device.getName());
            intent.putExtra("EXTRA_DEVICE_REMARK", device.getRemark());
        }
        activityLauncher.launchForResult(intent, result -> emitConnected(emitter, result));
    }

    /**
     * When the prerequisites yield FALSE, it emits an empty map, the same shape as a scan that
     * ended with no usable device.
     */
    private ObservableSource pickDevice(DeviceInfo device, Object ready) {
        if ((Boolean) ready) {
            return Observable.create(emitter -> openScanner(device, emitter));
        }
        return Observable.just(new HashMap<>());
    }

    @Override
    public Observable connect(DeviceInfo deviceInfo) {
        return checkPrerequisites().flatMap(ready -> connectDevice(deviceInfo, ready));
    }

    @Override
    public void resume() {
        // Reconnects only a device remembered by an earlier successful prerequisite pass, and only
        // when the manager is not already connected; failures are just printed.
        if (connectedDevice != null && !isConnected()) {
            this.connect(connectedDevice).subscribe(BluetoothConnector::onConnectDone, error -> ((Throwable) error).printStackTrace());
        }
    }

    @Override
    public void disconnect() {
        // Cleared first, so a later resume does not restore this device.
        connectedDevice = null;
        BluetoothScaleManager.getInstance().disconnect();
    }

    @Override
    public WeightData readWeight() {
        // Reads the singleton manager's last reading, so the value reflects its current connection
        // whichever code opened it.
        return BluetoothScaleManager.getInstance().getLastWeight();
    }

    @Override
    public boolean isConnected() {
        return BluetoothScaleManager.getInstance().isConnected();
    }

    @Override
    public Observable scan(DeviceInfo device) {
        // Uses the same prerequisite chain as connect but ends by opening the scan screen;
        // subscribers receive a map of mac, name and remark, which is empty when no device is
        // usable.
        return checkPrerequisites().flatMap(ready -> pickDevice(device, ready));
    }
}
