/*
 * Wraps the given array without copying it; getBytes returns that same array.
 */
package codec;

/**
 * A packet as the bytes that go on the wire.
 */
public class RawPacket {
    private final byte[] bytes;

    public RawPacket(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
