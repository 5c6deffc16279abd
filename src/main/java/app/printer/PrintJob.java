/*
 * Carries one print request: the text content, its print format, a GBK flag and a disconnect
 * delay. Because it extends PrinterTarget, PrinterPort uses the job itself as the connection
 * target. encode turns the content into printer bytes according to the format. Any failure during
 * encoding yields an empty array. getDelay gives PrinterPort the wait before a Bluetooth
 * disconnect, and maps the special value -1 to Integer.MAX_VALUE.
 */
package app.printer;

import android.graphics.Bitmap;

import java.util.Vector;

import types.PrintCommand;
import utils.CommandBuilder;
import raster.RasterBuilder;
import image.ImageUtils;

public class PrintJob extends PrinterTarget {
    public String content;
    private PrintCommand format;
    private Boolean convertGbk;
    /**
     * Milliseconds after a job before PrinterPort posts its disconnect; -1 asks PrinterPort to
     * keep the connection and also turns on its long-connection flag.
     */
    public int delay;

    public PrintJob(String address, String content, PrintCommand format, Boolean convertGbk, int delay) {
        // The format goes to PrinterTarget, which maps ESC and IMAGE to the ESC protocol, CPCL to
        // CPCL, and anything else to null.
        super(address, format);
        this.content = content;
        this.format = format;
        this.convertGbk = convertGbk;
        this.delay = delay;
    }

    // 将Vector<Byte>转换为byte[]
    private byte[] toByteArray(Vector<Byte> list) {
        // An empty Vector gives a zero-length array; otherwise each element is unboxed into the
        // same index.
        byte[] arr = new byte[list.size()];
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                arr[i] = list.get(i);
            }
        }
        return arr;
    }

    public byte[] encode() {
        try {
            if (this.format == PrintCommand.ESC) {
                // ESC and CPCL both go through CommandBuilder.build with the same GBK flag; only
                // IMAGE and SUNMI take their own paths.
                return CommandBuilder.build(this.content, this.convertGbk);
            } else if (this.format == PrintCommand.IMAGE) {
                RasterBuilder builder = new RasterBuilder();
                Bitmap bitmap = ImageUtils.toBitmap(this.content);
                builder.addBitmap(bitmap, 570);
                builder.feed((byte) 0x14);
                bitmap.recycle();
                return toByteArray(builder.getBytes());
            } else if (this.format == PrintCommand.SUNMI) {
                // String.getBytes() uses the platform default charset, so convertGbk has no effect
                // for SUNMI.
                return this.content.getBytes();
            } else if (this.format == PrintCommand.CPCL) {
                return CommandBuilder.build(this.content, this.convertGbk);
            } else {
                // A format matching none of the branches, including null, produces no bytes rather
                // than an error.
                return new byte[0];
            }
        } catch (Exception ex) {
            // Exceptions are swallowed here, so callers cannot tell an encoding failure from empty
            // output.
            ex.printStackTrace();
            return new byte[0];
        }

    }

    public int getDelay() {
        // For example, a delay of 3000 returns 3000, while -1 returns Integer.MAX_VALUE, which
        // pushes the posted disconnect out by that many milliseconds.
        if (this.delay == -1) {
            return Integer.MAX_VALUE;
        } else {
            return this.delay;
        }
    }
}
