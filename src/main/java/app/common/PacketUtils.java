/*
 * Static byte conversions for the ports, with no shared state.
 */
package app.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Byte helpers of the ports: hex for the log, commands to bytes, bytes to packets.
 */
public class PacketUtils {
    /**
     * The bytes as upper-case hex pairs separated by spaces, such as "1B 40".
     */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Masking to 0..255 keeps each byte to two digits, so -1 prints as "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Unboxes each element, in order, into a new array of the same length.
     */
    public static byte[] toBytes(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }

    /**
     * Cuts the bytes into packets of at most size bytes, in order.
     */
    public static List<byte[]> split(byte[] data, int size) {
        List<byte[]> packets = new ArrayList<>();
        // size must be above zero, since the loop steps by it. For 45 bytes and size 20 this gives
        // packets of 20, 20 and 5 bytes, and empty data gives an empty list.
        for (int from = 0; from < data.length; from += size) {
            byte[] packet = new byte[Math.min(size, data.length - from)];
            System.arraycopy(data, from, packet, 0, packet.length);
            packets.add(packet);
        }
        return packets;
    }
}
