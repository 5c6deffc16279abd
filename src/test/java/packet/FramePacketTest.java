/*
 * Pins FramePacket's byte layout: one code byte, a two-byte destination, an eight-byte big-endian
 * event id, a text section, a two-byte resend count and a trailer, ending with CR LF CR LF.
 */
package packet;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FramePacketTest {
    @Test
    public void framesATextSection() throws Exception {
        // 5L fills the last of the eight event id bytes and resend count 1 the last of its two.
        byte[] bytes = FramePacket.build("AB", 5L, new TextSection("hi"), (short) 1, new EmptyTrailer()).getBytes();
        assertArrayEquals(new byte[]{
                1, 'A', 'B', 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, // code, destination, event id, two empty bytes
                1, 2, 'h', 'i', // text section: type, length, data
                0, 1, 0, 0, 0, // resend count, two empty bytes, empty trailer
                0x0D, 0x0A, 0x0D, 0x0A}, bytes);
    }

    @Test
    public void theDefaultFrameHasAnEmptyAddressAndText() {
        assertArrayEquals(new byte[]{
                1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // code, empty destination, event id 0, two empty bytes
                1, 0, // empty text section
                0, 0, 0, 0, 0, // resend count, two empty bytes, empty trailer
                0x0D, 0x0A, 0x0D, 0x0A}, FramePacket.createDefault().getBytes());
    }
}
