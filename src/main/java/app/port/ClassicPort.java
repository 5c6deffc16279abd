/*
 * Opens a Bluetooth RFCOMM link to the address in its PortConfig, then serves byte writes and
 * timed reads on the socket's streams. open blocks the calling thread through adapter lookup,
 * socket connect and stream setup, and reports each stage to the listener on the main thread via
 * ThreadUtils. The listener is captured at construction, so it still gets events after close has
 * cleared portConfig. Openness depends on the socket alone: isOpen is true only while a socket
 * exists and reports itself connected.
 */
package app.port;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.function.Consumer;

import app.bluetooth3.BasePort;
import app.common.PortListener;
import app.common.PrinterLanguage;
import app.config.PortConfig;
import app.print.ThreadUtils;

/**
 * A classic Bluetooth printer reached through an RFCOMM socket to its serial-port service.
 */
@SuppressLint("MissingPermission")
public class ClassicPort extends BasePort {
    /** The Bluetooth serial port profile. */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Milliseconds that readResponse waits in total for an answer.
     */
    private static final long READ_TIMEOUT = 2000L;

    private PortConfig portConfig;
    private final PortListener listener;
    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    public ClassicPort(PortConfig config) {
        this.portConfig = config;
        this.listener = config.getListener();
    }

    /**
     * Connects on the calling thread. A printer whose language was not given is taken to speak
     * ESC/POS.
     */
    @Override
    public boolean open() {
        // Sent before any check, so onConnecting always precedes onConnectFailed or onConnected.
        notifyListener(PortListener::onConnecting);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth off, the open fails without creating a socket.
        if (adapter == null || !adapter.isEnabled()) {
            return fail();
        }
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
            // lands in the catch below together with the connect errors.
            BluetoothDevice device = adapter.getRemoteDevice(portConfig.getAddress());
            portConfig.setDeviceName(device.getName());
            // Discovery slows the connection down.
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            // Blocks until the link is up or throws IOException.
            socket.connect();
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException | IllegalArgumentException e) {
            // close drops any half-made socket and also sets portConfig to null, so getPortConfig
            // returns null after a failed open.
            close();
            return fail();
        }
        if (portConfig.getProtocol() == null) {
            portConfig.setProtocol(PrinterLanguage.ESC);
        }
        // Copied to a local so the posted lambda hands over this config even if close clears the
        // field before the lambda runs.
        PortConfig config = portConfig;
        notifyListener(l -> l.onConnected(config));
        return true;
    }

    @Override
    public synchronized boolean close() {
        // Clearing the config makes getPortConfig and the inherited getProtocol return null from
        // now on.
        portConfig = null;
        if (socket != null) {
            // A failing close is ignored, and the socket reference is dropped either way.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        return true;
    }

    @Override
    public PortConfig getPortConfig() {
        return portConfig;
    }

    @Override
    public boolean isOpen() {
        // Read once into a local, so a close on another thread between the null check and
        // isConnected cannot yield a null.
        BluetoothSocket current = socket;
        return current != null && current.isConnected();
    }

    @Override
    public boolean sendBytes(byte[] data) throws IOException {
        OutputStream out = output;
        if (!isOpen()) {
            return false;
        }
        out.write(data);
        // Flushing pushes the bytes out at once instead of leaving them buffered in the stream.
        out.flush();
        return true;
    }

    /**
     * What the printer sends within two seconds, or until it falls silent after sending.
     */
    @Override
    public String readResponse(PrinterLanguage language) throws IOException {
        InputStream in = input;
        // Returns "" at once, without reading, when the port is closed or no language is given.
        if (!isOpen() || language == null) {
            return "";
        }
        StringBuilder answer = new StringBuilder();
        long deadline = System.currentTimeMillis() + READ_TIMEOUT;
        // Polls every 50 ms and appends whatever bytes are present. The first empty poll after
        // some bytes have arrived ends the loop, so an answer that comes in two bursts more than
        // 50 ms apart is cut after the first. With no answer at all, the loop runs the full 2000
        // ms and returns "".
        while (System.currentTimeMillis() < deadline) {
            int available = in.available();
            if (available > 0) {
                byte[] buffer = new byte[available];
                int read = in.read(buffer);
                // The bytes become text in the platform's default charset.
                answer.append(new String(buffer, 0, read));
            } else if (answer.length() > 0) {
                break;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                break;
            }
        }
        return answer.toString();
    }

    private boolean fail() {
        notifyListener(PortListener::onConnectFailed);
        return false;
    }

    /**
     * Runs the event on the main thread; nothing happens when the config had no listener.
     */
    private void notifyListener(Consumer<PortListener> event) {
        if (listener != null) {
            ThreadUtils.runOnUiThread(() -> event.accept(listener));
        }
    }
}
