/*
 * Holds a titled, ordered list of devices and sorts it by priority. Devices with a name come
 * before devices without one, and configurable devices come before all the others.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.text.TextUtils;

import model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备组的信息
 */
class DeviceGroup {
    /**
     * A CopyOnWriteArrayList lets the remark-lookup timer thread stream the list while discovery
     * adds to it, since its iterators work on a snapshot.
     */
    private final List<DeviceInfo> devices;
    private final String title;

    DeviceGroup(String title) {
        this.devices = new CopyOnWriteArrayList<>();
        this.title = title;
    }

    /**
     * Copies the given list into a new internal list.
     */
    DeviceGroup(String title, ArrayList<DeviceInfo> devices) {
        this.devices = new CopyOnWriteArrayList<>();
        this.title = title;
        this.devices.addAll(devices);
    }

    /**
     * Priority is 0 for an unnamed device, 1 for a named device and 2 for a named configurable
     * device.
     */
    private int getPriority(DeviceInfo deviceInfo) {
        if (TextUtils.isEmpty(deviceInfo.getName())) {
            //没有名字的设备，给0
            return 0;
        } else {
            //可配置的排在前面
            return deviceInfo.isConfigurable() ? 2 : 1;
        }
    }

    private int comparePriority(DeviceInfo d1, DeviceInfo d2) {
        int p1 = getPriority(d1);
        int p2 = getPriority(d2);
        // The arguments are swapped to sort in descending order, so priorities 1, 2, 0 end up as
        // 2, 1, 0.
        return Integer.compare(p2, p1);
    }

    public void add(DeviceInfo device) {
        devices.add(device);
    }

    public void clear() {
        devices.clear();
    }

    /**
     * Matches with isSameDevice rather than equals.
     */
    public boolean containsDevice(DeviceInfo device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).isSameDevice(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<DeviceInfo> getDevices() {
        return devices;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The sort is stable, so devices with equal priority keep the order they were found in.
     */
    public void sortDevices() {
        devices.sort(this::comparePriority);
    }
}
