/*
 * A Bluetooth scale's identity: the address and name are fixed at construction and the remark can
 * change. The BluetoothDevice is either the one the object was made from, or looked up from the
 * address on first use and then cached.
 */
package model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth scale: its MAC address, name and the remark the user gave it. Made from a found
 * BluetoothDevice, or from the address, name and remark the page passes.
 */
@SuppressLint("MissingPermission")
public class DeviceInfo {
    private final String mac;
    private final String name;
    private String remark;
    private BluetoothDevice device;

    public DeviceInfo(String mac, String name, String remark) {
        this.mac = mac;
        this.name = name;
        this.remark = remark;
    }

    public DeviceInfo(BluetoothDevice device) {
        // A found device starts with an empty remark; getName may be null for a device that has
        // not reported a name.
        this(device.getAddress(), device.getName(), "");
        this.device = device;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * The adapter's device for the address when it was not made from one; an address that is not
     * a MAC throws IllegalArgumentException.
     */
    public BluetoothDevice getDevice() {
        if (device == null) {
            // Looked up once and cached, so later calls return the same object.
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        }
        return device;
    }

    /**
     * Same address, whatever its case; false for null.
     */
    public boolean isSameDevice(DeviceInfo other) {
        // Case is ignored, so "AA:BB:CC:DD:EE:FF" matches "aa:bb:cc:dd:ee:ff". A null address here
        // never matches anything, not even another null address.
        return other != null && mac != null && mac.equalsIgnoreCase(other.getMac());
    }

    /**
     * A scale is reached over the serial port profile (RFCOMM), which a device that only speaks
     * Bluetooth Low Energy has not: only the others can be set up as a scale.
     */
    public boolean isConfigurable() {
        // Classic, dual-mode and unknown types all count as configurable; only DEVICE_TYPE_LE is
        // excluded. The check goes through getDevice, so an address that is not a MAC throws here
        // too.
        return getDevice().getType() != BluetoothDevice.DEVICE_TYPE_LE;
    }
}
