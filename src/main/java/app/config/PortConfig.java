/*
 * Mutable settings, filled by the Builder and then handed to a port. The port reads the connection
 * fields and may write protocol and deviceName back once it connects, as ClassicPort does.
 * Builder.build returns the very instance it has been filling, so builder calls made after build
 * still change that config. The builder sets no device name, port number or packet size, so these
 * keep null, 0 and 20 unless a setter changes them.
 */
package app.config;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import app.common.ConnectionType;
import app.common.PortListener;
import app.common.PrinterLanguage;

/**
 * What a port needs to open: how and where to connect, the printer's language (null lets the
 * port find it out) and whom to tell.
 */
public class PortConfig {
    private Context context;
    private ConnectionType connectionType;
    private String address;
    private UsbDevice usbDevice;
    /**
     * Null means the language is unknown, and BasePort.isOpen treats a config without a protocol
     * as not open.
     */
    private PrinterLanguage protocol;
    private PortListener listener;
    private String deviceName;
    private int portNumber;
    /**
     * Starts at 20, and this class has no setter that changes it.
     */
    private int packetSize = 20;

    public Context getContext() {
        return context;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public String getAddress() {
        return address;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public PrinterLanguage getProtocol() {
        return protocol;
    }

    public void setProtocol(PrinterLanguage protocol) {
        this.protocol = protocol;
    }

    public PortListener getListener() {
        return listener;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getPortNumber() {
        return portNumber;
    }

    /**
     * Bytes per write on a BLE port until the printer grants a larger MTU.
     */
    public int getPacketSize() {
        return packetSize;
    }

    public static class Builder {
        /**
         * One config per builder, and every builder method writes straight into it.
         */
        private final PortConfig config = new PortConfig();

        public Builder context(Context context) {
            config.context = context;
            return this;
        }

        public Builder connectionType(ConnectionType connectionType) {
            config.connectionType = connectionType;
            return this;
        }

        public Builder address(String address) {
            config.address = address;
            return this;
        }

        public Builder usbDevice(UsbDevice usbDevice) {
            config.usbDevice = usbDevice;
            return this;
        }

        public Builder protocol(PrinterLanguage protocol) {
            config.protocol = protocol;
            return this;
        }

        public Builder listener(PortListener listener) {
            config.listener = listener;
            return this;
        }

        public PortConfig build() {
            return config;
        }
    }
}
