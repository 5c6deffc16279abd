/*
 * Callbacks that a port's owner implements. onConnected, onConnectFailed, onDisconnected and
 * onDataReceived must be written, and the other events do nothing by default.
 */
package app.common;

import app.config.PortConfig;

/**
 * What a port reports while it connects and runs. Ports call it on the main thread.
 */
public interface PortListener {
    default void onConnecting() {
    }

    /**
     * The port asks the printer which language it speaks.
     */
    default void onCheckingProtocol() {
    }

    /**
     * ClassicPort passes its config here with the protocol already filled in.
     */
    void onConnected(PortConfig config);

    void onConnectFailed();

    void onDisconnected();

    default void onConnectionLost() {
    }

    default void onTimeout() {
    }

    void onDataReceived(byte[] data);
}
