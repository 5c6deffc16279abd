package gif;

import android.graphics.Bitmap;

import decoder.FrameDecoder;

import recycle.ArrayRecycler;
import recycle.BitmapRecycler;

/**
 * Supplies decoder buffers from pools. arrayPool may be null; then arrays are newly allocated and
 * released arrays are simply dropped. bitmapPool has no such fallback and must be non-null.
 */
public final class BitmapPoolAdapter implements FrameDecoder.BufferProvider {
    private final BitmapRecycler bitmapPool;
    private final ArrayRecycler arrayPool;
    public BitmapPoolAdapter(BitmapRecycler bitmapPool, ArrayRecycler arrayPool) {
        this.bitmapPool = bitmapPool;
        this.arrayPool = arrayPool;
    }
    public Bitmap obtainBitmap(int width, int height, Bitmap.Config config) {
        return this.bitmapPool.obtain(width, height, config);
    }

    public int[] obtainIntArray(int size) {
        ArrayRecycler pool = this.arrayPool;
        int[] result;
        if (pool == null) {
            result = new int[size];
        } else {
            result = (int[])pool.obtain(size, int[].class);
        }

        return result;
    }

    public void releaseBitmap(Bitmap bitmap) {
        this.bitmapPool.recycle(bitmap);
    }

    /**
     * Without a pool, a released array is left for the garbage collector.
     */
    public void releaseBytes(byte[] bytes) {
        ArrayRecycler pool = this.arrayPool;
        if (pool != null) {
            pool.put(bytes);
        }

    }

    public byte[] obtainByteArray(int size) {
        ArrayRecycler pool = this.arrayPool;
        byte[] result;
        if (pool == null) {
            result = new byte[size];
        } else {
            result = (byte[])pool.obtain(size, byte[].class);
        }

        return result;
    }

    public void releaseIntArray(int[] array) {
        ArrayRecycler pool = this.arrayPool;
        if (pool != null) {
            pool.put(array);
        }

    }
}
