/*
 * Base of a printer connection. Subclasses supply open, close, the config and raw byte sending,
 * and this class builds sendData and the protocol and open checks on top of them. Both default
 * checks read the config on every call, so a subclass that clears its config on close makes isOpen
 * false and getProtocol null.
 */
package app.bluetooth3;

import java.io.IOException;
import java.util.Vector;

import app.common.PacketUtils;
import app.common.PrinterLanguage;
import app.config.PortConfig;

/**
 * One channel to a printer. A port keeps its config until it is closed.
 */
public abstract class BasePort {
    /**
     * Starts connecting; the result goes to the config's listener.
     */
    public abstract boolean open();

    public abstract boolean close();

    public abstract PortConfig getPortConfig();

    public abstract boolean sendBytes(byte[] data) throws IOException;

    /**
     * Flattens a command vector, such as an EscCommand's bytes, into one array and sends it in a
     * single sendBytes call.
     */
    public boolean sendData(Vector data) throws IOException {
        return sendBytes(PacketUtils.toBytes(data));
    }

    /**
     * Open from the moment the printer's language is known until the port is closed.
     */
    public boolean isOpen() {
        return getPortConfig() != null && getProtocol() != null;
    }

    public PrinterLanguage getProtocol() {
        PortConfig config = getPortConfig();
        return config == null ? null : config.getProtocol();
    }

    /**
     * What the printer answers, as text; a port that reads nothing answers "".
     */
    public String readResponse(PrinterLanguage language) throws IOException {
        return "";
    }
}
