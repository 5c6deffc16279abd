/*
 * Names the three transports a PortConfig can pick for its port.
 */
package app.common;

/**
 * How a port reaches its printer.
 */
public enum ConnectionType {
    BLUETOOTH,
    BLE_BLUETOOTH,
    USB
}
