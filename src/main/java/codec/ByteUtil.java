/*
 * Static helpers that turn single values into byte arrays and join them, so a frame can be built
 * as concat of its fields, ending with endBytes().
 */
package codec;

import java.nio.ByteBuffer;

/**
 * The fields of a frame packet as bytes, numbers big-endian.
 */
public class ByteUtil {
    private static final byte[] END = {0x0D, 0x0A, 0x0D, 0x0A};

    public static byte[] fromByte(byte value) {
        return new byte[]{value};
    }

    /**
     * Two characters of one byte each.
     */
    public static byte[] fromChars(char first, char second) {
        // Each char is cut to its low eight bits, so only characters up to 0xFF pass through
        // unchanged.
        return new byte[]{(byte) first, (byte) second};
    }

    public static byte[] fromShort(short value) {
        // ByteBuffer writes big-endian by default: 0x1234 gives {0x12, 0x34}.
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    public static byte[] fromLong(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static byte[] emptyTwoBytes() {
        return new byte[2];
    }

    /**
     * The end of a frame: CR LF CR LF.
     */
    public static byte[] endBytes() {
        // Returns a copy, so a caller that changes the returned array cannot alter the shared
        // terminator.
        return END.clone();
    }

    public static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        // The buffer is sized to the summed lengths, so its backing array is exactly full and can
        // be returned as it is.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        for (byte[] part : parts) {
            buffer.put(part);
        }
        return buffer.array();
    }
}
