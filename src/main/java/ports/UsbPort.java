/*
 * Opens a USB printer from its PortConfig: it checks the user's USB permission, finds the first
 * bulk OUT endpoint, opens the device and claims that interface, then reports success or failure
 * to the PortListener on the UI thread. sendBytes writes through that endpoint in packet-sized
 * bulk transfers, and close releases the interface and clears the config. A failed open calls
 * close, so getPortConfig returns null afterwards.
 */
package ports;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

import app.bluetooth3.BasePort;
import app.common.PacketUtils;
import app.common.PortListener;
import app.config.PortConfig;
import app.print.ThreadUtils;

/**
 * A USB printer: the data goes out through the bulk-out endpoint of its printer interface.
 */
public class UsbPort extends BasePort {
    private static final String ACTION_USB_PERMISSION = "cc.dormerex.producermanage.USB_PERMISSION";
    /**
     * The number of milliseconds each bulk transfer may take before it counts as failed.
     */
    private static final int WRITE_TIMEOUT = 3000;

    private PortConfig portConfig;
    private final PortListener listener;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;

    public UsbPort(PortConfig config) {
        this.portConfig = config;
        // Taken from the config once, so events still reach the listener after close clears
        // portConfig.
        this.listener = config.getListener();
    }

    /**
     * Opens the device on the calling thread. Without the user's permission it asks for it and
     * fails this time.
     */
    @Override
    public boolean open() {
        Context context = portConfig.getContext();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = portConfig.getUsbDevice();
        if (manager == null || device == null) {
            return fail();
        }
        if (!manager.hasPermission(device)) {
            // setPackage makes the permission broadcast explicit, so it is delivered only to this
            // app.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            // The user's answer arrives later as a broadcast; this open still fails, and only a
            // later open can use the grant.
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            return fail();
        }
        // getProductName can be null for a device that reports no product string.
        portConfig.setDeviceName(device.getProductName());
        // The outer loop stops at the first interface that has a bulk OUT endpoint; the break
        // leaves only the inner loop.
        for (int i = 0; i < device.getInterfaceCount() && endpoint == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint point = candidate.getEndpoint(j);
                if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && point.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = candidate;
                    endpoint = point;
                    break;
                }
            }
        }
        // Without a bulk OUT endpoint, the device is not opened at all.
        connection = endpoint == null ? null : manager.openDevice(device);
        // Claiming with force detaches any kernel driver bound to the interface. A failure closes
        // whatever was opened and reports the failure.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            close();
            return fail();
        }
        // A local copy for the posted callback, since close may clear the field before the UI
        // thread runs it.
        PortConfig config = portConfig;
        ThreadUtils.runOnUiThread(() -> {
            if (listener != null) {
                listener.onConnected(config);
            }
        });
        return true;
    }

    @Override
    public synchronized boolean close() {
        // Cleared first, so getPortConfig returns null once the port is closed.
        portConfig = null;
        if (connection != null) {
            // The interface is released before the connection closes, undoing the claim made in
            // open.
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        return true;
    }

    @Override
    public PortConfig getPortConfig() {
        return portConfig;
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    /**
     * Writes in packets of the endpoint's size; a refused transfer is an IOException.
     */
    @Override
    public boolean sendBytes(byte[] data) throws IOException {
        // Read once, so the whole write uses one reference even if close clears the field
        // meanwhile.
        UsbDeviceConnection current = connection;
        if (current == null) {
            return false;
        }
        // The Math.max guard prevents a zero packet size. With 64-byte packets, 150 bytes go out
        // as transfers of 64, 64 and 22.
        int size = Math.max(endpoint.getMaxPacketSize(), 1);
        for (byte[] packet : PacketUtils.split(data, size)) {
            // bulkTransfer returns the number of bytes written, or a negative value on failure or
            // timeout.
            if (current.bulkTransfer(endpoint, packet, packet.length, WRITE_TIMEOUT) < 0) {
                throw new IOException("USB write failed");
            }
        }
        return true;
    }

    /**
     * Posts onConnectFailed to the UI thread and returns false, so open can end with return
     * fail().
     */
    private boolean fail() {
        ThreadUtils.runOnUiThread(() -> {
            if (listener != null) {
                listener.onConnectFailed();
            }
        });
        return false;
    }
}
