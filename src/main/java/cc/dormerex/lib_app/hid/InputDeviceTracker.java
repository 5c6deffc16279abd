/*
 * Wraps the system InputManager. The constructor registers the given listener at once with a null
 * handler, so callbacks run on the constructing thread's looper. unregister removes the listener,
 * and getInputDevices lists the devices currently attached.
 */
package cc.dormerex.lib_app.hid;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Arrays;

public class InputDeviceTracker {
    private final InputManager.InputDeviceListener inputDeviceListener;
    private final InputManager inputManager;

    public InputDeviceTracker(Context context, InputManager.InputDeviceListener listener) {
        this.inputDeviceListener = listener;
        this.inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        this.inputManager.registerInputDeviceListener(this.inputDeviceListener, null);
    }

    public void unregister() {
        this.inputManager.unregisterInputDeviceListener(this.inputDeviceListener);
    }

    public ArrayList getInputDevices() {
        int[] inputDeviceIds;
        inputDeviceIds = this.inputManager.getInputDeviceIds();
        ArrayList inputDevices = new ArrayList();
        // Each id is resolved with InputDevice.getDevice, and any nulls it returns are added as
        // they are, so callers must skip them.
        Arrays.stream(inputDeviceIds).mapToObj(InputDevice::getDevice).forEach(inputDevices::add);
        return inputDevices;
    }
}
