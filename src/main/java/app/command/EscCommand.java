/*
 * Collects ESC/POS command bytes in call order. getBytes hands out the live vector rather than a
 * copy, so later calls still append to what the caller holds.
 */
package app.command;

import java.util.Vector;

/**
 * An ESC/POS command sequence being built.
 */
public class EscCommand {
    private final Vector<Byte> bytes = new Vector<>();

    /**
     * ESC @: the printer drops its buffer and returns to its default settings.
     */
    public void reset() {
        bytes.add((byte) 0x1B);
        bytes.add((byte) 0x40);
    }

    public Vector<Byte> getBytes() {
        return bytes;
    }
}
