/*
 * Base for frame payloads: fill sets type, length and data before FramePacket reads them.
 */
package packet;

import java.io.UnsupportedEncodingException;

public abstract class Section {
    public abstract void fill() throws UnsupportedEncodingException;

    public byte[] data;
    public byte length;
    public byte type;
}
