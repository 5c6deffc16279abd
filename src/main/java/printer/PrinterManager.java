package printer;

import java.io.IOException;

import app.thread.ThreadPool;

import app.config.PortConfig;

import app.bluetooth3.BasePort;
import ports.UsbPort;

import logging.Logger;
import app.common.PacketUtils;

/**
 * Holds the one shared printer port for the whole process. Connecting runs on the ThreadPool
 * thread; disconnect, isConnected and sendData run on the caller's thread, and wait for a connect
 * under way.
 */
public class PrinterManager {
    private static PrinterManager instance;
    public BasePort connection = null;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating a manager.
     */
    public static PrinterManager getInstance() {
        PrinterManager result;
        if ((result = instance) == null) {
            synchronized(PrinterManager.class) {
                if ((result = instance) == null) {
                    instance = result = new PrinterManager();
                }
            }
        }

        return result;
    }

    public synchronized void disconnect() {
        BasePort current;
        if ((current = this.connection) != null) {
            current.close();
            this.connection = null;
        }
    }

    /**
     * Returns at once and does the work on the executor. Any open port is closed first, so at most
     * one port is held. A null config only closes the current port.
     */
    public void connect(PortConfig config) {
        ThreadPool.getInstance().execute(new Runnable() {
            public void run() {
                synchronized (PrinterManager.this) {
                    BasePort current;
                    if ((current = PrinterManager.this.connection) != null) {
                        current.close();
                        PrinterManager.this.connection = null;

                        // The one-second pause happens only when an old port was closed. An
                        // interrupt ends the wait early and is ignored.
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ignored) {
                        }
                    }

                    if (config != null) {
                        // Only the USB type opens a port; any other type leaves connection null.
                        switch (config.getConnectionType()) {
                            case USB:

                                PrinterManager.this.connection =  new UsbPort(config);
                                PrinterManager.this.connection.open();

                            default:


                        }
                    }
                }
            }
        });
    }

    public synchronized boolean isConnected() {
        BasePort current = this.connection;
        return current != null && current.isOpen();
    }

    /**
     * Returns false without writing when no port is held. The packet is logged before the write,
     * and an IOException from the write reaches the caller.
     */
    public synchronized boolean sendData(byte[] data) throws IOException {
        if (this.connection == null) {
            return false;
        } else {
            Logger.log(PacketUtils.toHexString(data));
            return this.connection.sendBytes(data);
        }
    }
}
