/*
 * Collects printer commands in one growing byte vector: addBitmap appends a raster image and feed
 * appends a print-and-feed. getBytes hands back that same live vector, so the commands come out in
 * the order they were added.
 */
package raster;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Vector;

/**
 * ESC/POS commands that print a picture as a raster of black and white dots.
 */
public class RasterBuilder {
    private final Vector<Byte> bytes = new Vector<>();

    /**
     * GS v 0: the bitmap scaled to width dots (its height in proportion), a dot black where the
     * pixel is dark and opaque. Each row takes whole bytes, so the width is rounded up to a
     * multiple of 8 with white dots.
     */
    public void addBitmap(Bitmap bitmap, int width) {
        // Example: a 200 × 100 bitmap at width 384 gets height 192. The floor of 1 keeps a very
        // wide, flat picture from getting zero rows.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        int rowBytes = (width + 7) / 8;
        // For width 384 the header ends 48, 0, 192, 0: the bytes per row, then the number of rows,
        // each written low byte first.
        add((byte) 0x1D, (byte) 0x76, (byte) 0x30, (byte) 0x00,
                (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8));
        for (int y = 0; y < height; y++) {
            // Nearest-neighbour sampling: each output row and each dot maps back to a source pixel
            // by integer division.
            int sourceY = y * bitmap.getHeight() / height;
            for (int column = 0; column < rowBytes; column++) {
                int dots = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = column * 8 + bit;
                    if (x < width && isDark(bitmap.getPixel(x * bitmap.getWidth() / width, sourceY))) {
                        // The leftmost dot of each group of 8 goes in the byte's top bit.
                        dots |= 0x80 >> bit;
                    }
                }
                bytes.add((byte) dots);
            }
        }
    }

    /**
     * ESC d n: prints what is buffered and feeds n lines.
     */
    public void feed(byte lines) {
        add((byte) 0x1B, (byte) 0x64, lines);
    }

    public Vector<Byte> getBytes() {
        return bytes;
    }

    private void add(byte... command) {
        for (byte b : command) {
            bytes.add(b);
        }
    }

    private static boolean isDark(int color) {
        // Weighted luminance from 0 to 255. A pixel that is more than half transparent, or lighter
        // than the middle, prints white.
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return Color.alpha(color) >= 128 && luminance < 128;
    }
}
