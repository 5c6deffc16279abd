/*
 * Reports input devices to web code. load creates an InputDeviceTracker, which registers the
 * listener below with the system InputManager. Each added, changed or removed callback turns a
 * device id into a JSObject and notifies JS. getDeviceList returns a snapshot of the current
 * devices, and handleOnDestroy unregisters the listener. Because inputHid is assigned only in
 * load, getDeviceList and handleOnDestroy depend on load having run first.
 */
package cc.dormerex.lib_app.hid;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.JSArray;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import java.util.ArrayList;

import org.json.JSONArray;

@Keep
@CapacitorPlugin(name = "Hid")
public class HidCapPlugin extends Plugin {
    static String ON_INPUT_DEVICE_ADDED = "onInputDeviceAdded";
    static String ON_INPUT_DEVICE_CHANGED = "onInputDeviceChanged";
    static String ON_INPUT_DEVICE_REMOVED = "onInputDeviceRemoved";
    private InputDeviceTracker inputHid;
    private final InputManager.InputDeviceListener mInputDeviceListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            // InputDevice.getDevice can return null if the device is already gone;
            // getInputDeviceHashMap then sends only the id.
            InputDevice inputDevice = InputDevice.getDevice(deviceId);
            JSObject device = getInputDeviceHashMap(deviceId, inputDevice);
            notifyListeners(ON_INPUT_DEVICE_ADDED, device, false);
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
            InputDevice inputDevice = InputDevice.getDevice(deviceId);
            JSObject device = getInputDeviceHashMap(deviceId, inputDevice);
            notifyListeners(ON_INPUT_DEVICE_CHANGED, device, false);
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            // A removed device can no longer be looked up, so only its id is reported.
            JSObject device = getInputDeviceHashMap(deviceId, null);
            notifyListeners(ON_INPUT_DEVICE_REMOVED, device, false);
        }
    };

    @Keep
    @PluginMethod
    public void getDeviceList(PluginCall call) {
        JSObject ret = new JSObject();
        JSONArray devices = new JSArray();
        // The tracker returns a raw ArrayList, hence the cast; null entries are skipped because an
        // id can vanish between listing and lookup.
        for (InputDevice inputDevice : (ArrayList<InputDevice>) this.inputHid.getInputDevices()) {
            if (inputDevice != null) {
                devices.put(this.getInputDeviceHashMap(inputDevice.getId(), inputDevice));
            }
        }
        ret.put("devices", devices);
        call.resolve(ret);
    }

    /**
     * Builds the JS shape shared by events and getDeviceList. With a null device the object holds
     * only "id", and "sources" is the raw bit mask from getSources.
     */
    public JSObject getInputDeviceHashMap(int deviceId, InputDevice inputDevice) {
        JSObject jsDeviceObject = new JSObject();
        jsDeviceObject.put("id", deviceId);
        if (inputDevice != null) {
            jsDeviceObject.putString("name", inputDevice.getName());
            jsDeviceObject.putString("descriptor", inputDevice.getDescriptor());
            jsDeviceObject.put("sources", inputDevice.getSources());
            jsDeviceObject.put("keyboardType", inputDevice.getKeyboardType());
            jsDeviceObject.put("vendorId", inputDevice.getVendorId());
            jsDeviceObject.put("productId", inputDevice.getProductId());
        }

        return jsDeviceObject;
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // Stops system callbacks, so no events reach JS after destroy.
        this.inputHid.unregister();
    }

    @Override
    public void load() {
        super.load();
        // Listening starts here, because the tracker registers in its constructor.
        this.inputHid = new InputDeviceTracker(this.getContext(), this.mInputDeviceListener);
    }
}
