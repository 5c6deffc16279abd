/*
 * Exposes scale handlers to the web layer under the plugin name "Weight". Each plugin method picks
 * a handler from the registry by the call's "type" and resolves the call with a JSObject. All of
 * them rely on the registry created in load. load also wires the bluetooth handler's weight
 * readings and status changes into "onWeightChange" and "onStatusChange" listener events.
 * Lifecycle resume and destroy are forwarded to the registry.
 */
package cc.dormerex.lib_weight;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import model.DeviceInfo;
import handler.WeightHandler;
import model.WeightData;
import model.WeightType;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;

@CapacitorPlugin(name = "Weight")
@Keep
public class WeightCapPlugin extends Plugin {
    private static final String ON_WEIGHT_CHANGE = "onWeightChange";
    private static final String ON_STATUS_CHANGE = "onStatusChange";
    private WeightHandlerRegistry registry;

    /**
     * A missing or unrecognised "type" falls back to BLUETOOTH.
     */
    private WeightHandler getWeightHandler(PluginCall call) {
        WeightType type = WeightType.fromValue(call.getInt("type"), WeightType.BLUETOOTH);
        return registry.getHandler(type);
    }


    @PluginMethod
    @SuppressLint("CheckResult")
    @Keep
    public void connect(PluginCall call) {
        WeightHandler weightHandler = getWeightHandler(call);
        final Integer type = call.getInt("type", 0);
        final String mac = call.getString("mac", "");
        final String name = call.getString("name", "");
        final String remark = call.getString("remark", "");
        // Only the bluetooth handler connects asynchronously. Other types just record the mac and
        // report the current connection state at once.
        if (WeightType.fromValue(type, WeightType.BLUETOOTH) == WeightType.BLUETOOTH) {
            // The call resolves with isConnected() rather than with the emitted success value. An
            // error rejects the call with the exception's toString().
            weightHandler.connect(new DeviceInfo(mac, name, remark)).subscribe(success -> {
                JSObject result = new JSObject();
                result.put("value", weightHandler.isConnected());
                call.resolve(result);
            }, e -> {
                e.printStackTrace();
                call.reject(e.toString());
            });
        } else {
            weightHandler.setDevice(mac);
            JSObject result = new JSObject();
            result.put("value", weightHandler.isConnected());
            call.resolve(result);
        }
    }

    @PluginMethod
    @Keep
    public void disconnect(PluginCall call) {
        WeightHandler weightHandler = getWeightHandler(call);
        // The call always resolves with true, whatever the handler's state was.
        weightHandler.disconnect();
        JSObject result = new JSObject();
        result.put("value", true);
        call.resolve(result);
    }

    @PluginMethod
    @Keep
    public void getWeight(PluginCall call) {
        WeightHandler weightHandler = getWeightHandler(call);
        WeightData weightData = weightHandler.readWeight();
        // An invalid reading rejects the call with a fixed message asking the user to check the
        // device, instead of returning partial data.
        if (weightData.isValid()) {
            JSObject result = weightData.toJsObject();
            call.resolve(result);
        } else {
            call.reject("设备连接异常，请检查设备");
        }
    }


    @Override
    protected void handleOnDestroy() {
        // registry.pause disconnects every handler created so far, so destroying the plugin drops
        // all scale connections.
        this.registry.pause();
        super.handleOnDestroy();
    }

    @Override
    protected void handleOnResume() {
        this.registry.resume();
        super.handleOnResume();
    }

    @PluginMethod
    @Keep
    public void isConnected(PluginCall call) {

        WeightHandler weightHandler = getWeightHandler(call);
        JSObject result = new JSObject();
        result.put("value", weightHandler.isConnected());
        call.resolve(result);
    }

    @Override
    @SuppressLint("CheckResult")
    public void load() {
        super.load();
        // Created here before anything else reads the registry. getWeightHandler and the lifecycle
        // hooks depend on this.
        this.registry = WeightHelper.createRegistry(getActivity());
        WeightHandler bluetoothHandler = registry.getHandler(WeightType.BLUETOOTH);

        // 只在订阅未取消时转发蓝牙秤读数
        Observable.create(emitter -> bluetoothHandler.observeWeight(weightData -> {
            if (!emitter.isDisposed()) {
                emitter.onNext(weightData);
            }
        }))
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(weightData -> {
                    // The throttleFirst above keeps only the first reading in each one-second
                    // window. For example, readings at 0.0s, 0.4s and 1.2s produce events for 0.0s
                    // and 1.2s only.
                    JSObject result = ((WeightData) weightData).toJsObject();
                    // The type is sent as the enum ordinal, so the JS side must match on enum
                    // position.
                    result.put("type", WeightType.BLUETOOTH.ordinal());
                    notifyListeners(ON_WEIGHT_CHANGE, result, false);
                }, e ->
                        e.printStackTrace()
                );

        bluetoothHandler.setStatusListener((status, data) -> {
            JSObject result = new JSObject();
            result.put("status", status);
            result.put("type", WeightType.BLUETOOTH.ordinal());
            // mac and name are added only when the handler supplies data. Otherwise the event
            // carries just status and type.
            if (data != null) {
                result.put("mac", data.get("mac"));
                result.put("name", data.get("name"));
            }
            notifyListeners(ON_STATUS_CHANGE, result, false);
        });
    }


    @PluginMethod
    @Keep
    public void scan(PluginCall call) {
        final String mac = call.getString("mac", "");
        final String name = call.getString("name", "");

        final String remark = call.getString("remark", "");
        WeightHandler weightHandler = getWeightHandler(call);
        // An empty mac scans with no target device. Otherwise the given mac, name and remark are
        // passed as the device to look for.
        weightHandler.scan(TextUtils.isEmpty(mac) ? null : new DeviceInfo(mac, name, remark)).subscribe(data -> {
            JSObject result = new JSObject();
            result.put("mac", data.get("mac"));
            result.put("name", data.get("name"));
            result.put("remark", data.get("remark"));
            call.resolve(result);
        }, err -> {
            call.reject(err.toString());
        });
    }
}
