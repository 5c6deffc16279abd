/*
 * Builds a byte frame by concatenating a header, a section and a trailer into a RawPacket. build
 * calls fill on the section and trailer itself before reading their fields, so callers pass them
 * unfilled. The order is: code byte 1, two destination bytes, 8-byte event id, two bytes from
 * emptyTwoBytes, section type and length, section data, 2-byte resend count, two more bytes from
 * emptyTwoBytes, trailer length, trailer data and 4 ending bytes.
 */
package packet;

import codec.ByteUtil;
import codec.RawPacket;

import java.io.UnsupportedEncodingException;

public class FramePacket extends RawPacket {
    public FramePacket(final byte[] bytes) {
        super(bytes);
    }

    public static FramePacket build(final String destAddr, final long eventId, final Section section, final short resendCount, final Trailer trailer) throws UnsupportedEncodingException {
        final byte[] code = ByteUtil.fromByte((byte)1);
        assert code.length == 1;
        // Only the first two chars of destAddr are used; a shorter string throws
        // StringIndexOutOfBoundsException.
        final byte[] dest = ByteUtil.fromChars(destAddr.charAt(0), destAddr.charAt(1));
        assert dest.length == 2;
        final byte[] event = ByteUtil.fromLong(eventId);
        assert event.length == 8;
        final byte[] empty = ByteUtil.emptyTwoBytes();
        assert empty.length == 2;
        section.fill();
        final byte[] type = ByteUtil.fromByte(section.type);
        assert type.length == 1;
        final byte[] len = ByteUtil.fromByte(section.length);
        assert len.length == 1;
        final byte[] data = section.data.clone();
        // length is a signed byte, so & 0xFF reads it as 0–255: a 200-byte payload stores
        // (byte)200 = -56, which masks back to 200.
        assert data.length == (section.length & 0xFF);
        final byte[] resend = ByteUtil.fromShort(resendCount);
        assert resend.length == 2;
        final byte[] empty2 = ByteUtil.emptyTwoBytes();
        assert empty2.length == 2;
        trailer.fill();
        final byte[] trailerLen = ByteUtil.fromByte(trailer.length);
        assert trailerLen.length == 1;
        final byte[] trailerData = trailer.data.clone();
        assert trailerData.length == (trailer.length & 0xFF);
        final byte[] ending = ByteUtil.endBytes();
        assert ending.length == 4;
        final byte[] bytes = ByteUtil.concat(code, dest, event, empty, type, len, data, resend, empty2, trailerLen, trailerData, ending);
        return new FramePacket(bytes);
    }

    public static FramePacket createDefault() {
        try {
            return build("\0\0", 0L, new TextSection(""), (short)0, new EmptyTrailer());
        } catch (final Exception e) {
            // Any exception from build yields null instead of a packet.
            return null;
        }
    }
}
