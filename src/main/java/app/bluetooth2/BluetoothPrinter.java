/*
 * Drives a Bluetooth printer as a PrinterDriver by wrapping Android permission, adapter-enable,
 * location and scanner-activity steps in RxJava Observables. setTarget and queryInfo both start
 * with whenReady, which checks permission, then adapter state, then the location service. Only a
 * true result goes on to open a port or launch the scanner; false gives false or an empty map.
 * Port work goes through the shared PrinterManager singleton, whose asynchronous connect reports
 * back through ConnectCallback. Permission answers and activity results arrive through
 * BluetoothPermissionCallback, EnableCallback and lambdas that feed the waiting emitters.
 */
package app.bluetooth2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.common.ConnectionType;
import app.config.PortConfig;
import errors.PrinterException;
import launcher.ActivityLauncher;
import permission.PermissionRequester;
import app.printer.PrinterDriver;
import app.printer.PrinterTarget;
import util.LocationUtils;

import cc.dormerex.lib_print.printer.bluetooth.BluetoothScannerActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import io.reactivex.rxjava3.core.Emitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

public class BluetoothPrinter extends PrinterDriver {

    @NonNull
    private final String[] permissions;

    /**
     * Default adapter, which is null on devices without Bluetooth; checkAdapter turns that case
     * into a false result.
     */
    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Only classic or BLE is stored here; any other type passed to the constructor leaves this
     * null.
     */
    private ConnectionType connectionType;

    /**
     * Set through setPermissionGranted by BluetoothPermissionCallback; once true, later whenReady
     * calls skip the permission prompt.
     */
    private boolean permissionGranted = false;

    public BluetoothPrinter(
            @NonNull AppCompatActivity activity,
            @NonNull PermissionRequester permissionRequester,
            @NonNull ActivityLauncher activityLauncher,
            @NonNull ConnectionType connectionType
    ) {
        super(activity, permissionRequester, activityLauncher);

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // SDK above R, meaning API 31 and up, uses the split scan and connect permissions; older
        // levels need location permissions for Bluetooth discovery.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {

            this.permissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        } else {

            this.permissions = new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }

        if (connectionType == ConnectionType.BLE_BLUETOOTH || connectionType == ConnectionType.BLUETOOTH) {
            this.connectionType = connectionType;
        }
    }

    @Override
    public Observable prepare() {
        Log.i("BluetoothPrinter", "start close port");
        // Closing runs as soon as prepare is called, not on subscription, so ConnectCallback can
        // call prepare and ignore the returned Observable.
        PrinterManager.getInstance().closePort();

        return Observable.just(true);
    }

    @Override
    public Boolean isReady() {
        // Reads the shared port, so this is true for any open connection made through
        // PrinterManager.
        return PrinterManager.getInstance().isConnected();
    }

    @Override
    public Observable setTarget(PrinterTarget target) {
        super.setTarget(target);

        Log.i("BluetoothPrinter", String.format("start open port: %s", target.getDisplayAddress(activity)));
        // An empty or null address fails at once, before any permission prompt is shown.
        if (TextUtils.isEmpty(target.getDisplayAddress(activity))) {
            return Observable.error(new PrinterException("Mac is empty"));
        }

        // Example: permission is granted, Bluetooth is off and the user declines the enable
        // dialog; EnableCallback emits an error and no port is opened.
        return this
                .whenReady()
                .flatMap(ready -> this.openPortWhenReady(target, (Boolean) ready));
    }

    @Override
    public Observable queryInfo() {
        Log.i("BluetoothPrinter", "start scan");

        return this
                .whenReady()
                .flatMap(ready -> this.scanWhenReady((Boolean) ready));
    }

    @Override
    public Observable sendData(byte[] data) {
        Log.i("BluetoothPrinter", String.format("start write data: %s", data.length));

        // Stays false when no port is connected, so callers get a false value rather than an error
        // in that case.
        boolean sendResult = false;

        if (PrinterManager.getInstance().isConnected()) {
            try {
                sendResult = PrinterManager.getInstance().writeBytes(data);
                Log.i("BluetoothPrinter", String.format("write data result: %s", sendResult));
            } catch (Exception ex) {
                Log.i("BluetoothPrinter", String.format("write data error: %s", ex.toString()));
                // Write exceptions become an error Observable instead of a false result.
                return Observable.error(ex);
            }
        } else {
            Log.i("BluetoothPrinter", "write data error: not connected");
        }

        return Observable.just(sendResult);
    }

    private ObservableSource openPortWhenReady(PrinterTarget target, Boolean ready) {

        if (ready) {
            // This Observable stays open until ConnectCallback calls onComplete or onError, which
            // happens only when the asynchronous connect reports back.
            return Observable.create(emitter -> this.openPort(target, emitter));
        }

        return Observable.just(false);
    }

    private ObservableSource scanWhenReady(Boolean ready) {

        if (ready) {
            return Observable.create(emitter -> this.startScan(emitter));
        }

        // When not ready this yields an empty map, the same shape that readScanResult gives on
        // cancel.
        return Observable.just(new HashMap<>());
    }

    private void openPort(PrinterTarget target, Emitter emitter) {

        // The listener carries this emitter, so the connect outcome is what finishes setTarget's
        // Observable.
        PortConfig.Builder builder = new PortConfig.Builder()
                .context(activity.getApplicationContext())
                .connectionType(this.connectionType)
                .address(target.getDisplayAddress(activity))
                .protocol(target.getProtocol())
                .listener(new ConnectCallback(this, emitter));

        PrinterManager.getInstance().connect(builder.build());
    }

    /**
     * Turns the scanner activity's result into a single map emission. Example: RESULT_OK with
     * extras gives mac, name, remark, model and command, where command is -1 if that extra is
     * absent. A cancelled result or a missing intent gives an empty map.
     */
    private static void readScanResult(Emitter emitter, ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (Objects.nonNull(data)) {
                String deviceName = data.getStringExtra("EXTRAS_DEVICE_NAME");
                String deviceRemark = data.getStringExtra("EXTRAS_DEVICE_REMARK");
                String deviceAddress = data.getStringExtra("EXTRAS_DEVICE_MAC");
                String deviceModel = data.getStringExtra("EXTRAS_DEVICE_MODEL");
                Integer deviceCommand = data.getIntExtra("EXTRAS_DEVICE_COMMAND", -1);

                // 创建要发送的数据
                Map<String, Object> map = new HashMap<>();
                map.put("mac", deviceAddress);
                map.put("name", deviceName);
                map.put("remark", deviceRemark);
                map.put("model", deviceModel);
                map.put("command", deviceCommand);

                emitter.onNext(map);
                emitter.onComplete();
                return;
            }
        }

        Map<String, Object> map = new HashMap<>();

        emitter.onNext(map);
        emitter.onComplete();
    }

    private void startScan(Emitter emitter) {
        Intent intent = new Intent(activity, BluetoothScannerActivity.class);
        // BLE asks the scanner for low-energy devices; classic or an unset type asks for classic
        // ones.
        intent.putExtra("EXTRAS_DEVICE", this.connectionType == ConnectionType.BLE_BLUETOOTH ? "EXTRAS_DEVICE_LOWER" : "EXTRAS_DEVICE_CLASSIC");

        activityLauncher.launchForResult(intent, result -> readScanResult(emitter, result));
    }

    private Observable checkAdapter() {

        // No adapter means no Bluetooth hardware; the chain then resolves to false without an
        // error.
        if (Objects.isNull(this.bluetoothAdapter)) {
            return Observable.just(false);
        }

        if (this.bluetoothAdapter.isEnabled()) {
            return Observable.just(true);
        } else {

            // A disabled adapter prompts the user to turn it on; EnableCallback then emits true or
            // an error.
            return Observable.create(emitter -> this.requestEnable(emitter));
        }
    }

    private void requestEnable(Emitter emitter) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activityLauncher.launchForResult(intent, new EnableCallback(this, emitter));
    }

    private Observable checkLocation() {
        if (LocationUtils.isLocationEnabled(activity)) {
            return Observable.just(true);
        } else {
            // Opens the location settings but still fails this attempt, so the caller has to retry
            // after the user turns location on.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activityLauncher.launch(intent);

            return Observable.error(new PrinterException("请打开位置服务"));
        }
    }

    private Observable checkBluetoothPermission() {
        if (this.permissionGranted) {
            return Observable.just(true);
        } else {
            return Observable.create(emitter -> this.requestPermission(emitter));
        }
    }

    private void requestPermission(Emitter emitter) {

        this.permissionRequester
                .setRationale("蓝牙和附近的设备访问", "蓝牙打印")
                .request(this.permissions, new BluetoothPermissionCallback(this, emitter));
    }

    private Observable whenReady() {

        Log.i("BluetoothPrinter", "start check printer");

        // Each step runs only after the previous one emits, and a false result passes through the
        // later steps unchanged. An error from any step ends the chain.
        return this.checkBluetoothPermission()
                .flatMap(result -> this.checkPermissionResult((Boolean) result))
                .flatMap(result -> this.checkEnableResult((Boolean) result))
                .flatMap(result -> BluetoothPrinter.checkLocationResult((Boolean) result));
    }

    private ObservableSource checkPermissionResult(Boolean permissionResult) {
        Log.i("BluetoothPrinter", String.format("check permission result: %s", permissionResult));
        if (!permissionResult) {
            return Observable.just(false);
        } else {
            return this.checkAdapter();
        }
    }

    private ObservableSource checkEnableResult(Boolean enableResult) {

        Log.i("BluetoothPrinter", String.format("check enable result: %s", enableResult));
        if (!enableResult) {
            return Observable.just(false);
        } else {
            return this.checkLocation();
        }
    }

    /**
     * Only logs and passes the value on; checkLocation emits an error rather than false.
     */
    private static ObservableSource checkLocationResult(Boolean locationResult) {
        Log.i("BluetoothPrinter", String.format("check location result: %s", locationResult));
        return Observable.just(locationResult);
    }

    /**
     * Static package-level setter so the callback class can write this private field.
     */
    static void setPermissionGranted(BluetoothPrinter printer, boolean granted) {
        printer.permissionGranted = granted;
    }
}
