/*
 * Supplies Glide's GIF decoder with bitmaps and scratch arrays and takes them back on release.
 * Bitmaps come from a BitmapPool and arrays from an optional ArrayPool. When the ArrayPool is
 * null, arrays are allocated fresh and released arrays are simply dropped, so decoding still works
 * without array pooling.
 */
package gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public final class BitmapPoolAdapter implements GifDecoder.BitmapProvider {
    private final BitmapPool bitmapPool;
    private final ArrayPool arrayPool;
    public BitmapPoolAdapter(BitmapPool bitmapPool, ArrayPool arrayPool) {
        this.bitmapPool = bitmapPool;
        this.arrayPool = arrayPool;
    }
    public Bitmap obtain(int width, int height, Bitmap.Config config) {
        // getDirty may hand back a reused bitmap without clearing it, so its pixels can hold an
        // earlier image.
        return this.bitmapPool.getDirty(width, height, config);
    }

    public int[] obtainIntArray(int size) {
        ArrayPool pool = this.arrayPool;
        int[] result;
        if (pool == null) {
            result = new int[size];
        } else {
            // A pooled array should come back through release(int[]) so the pool can reuse it.
            result = (int[])pool.get(size, int[].class);
        }

        return result;
    }

    public void release(Bitmap bitmap) {
        this.bitmapPool.put(bitmap);
    }

    public void release(byte[] bytes) {
        ArrayPool pool = this.arrayPool;
        if (pool != null) {
            pool.put(bytes);
        }

    }

    public byte[] obtainByteArray(int size) {
        ArrayPool pool = this.arrayPool;
        byte[] result;
        if (pool == null) {
            result = new byte[size];
        } else {
            result = (byte[])pool.get(size, byte[].class);
        }

        return result;
    }

    public void release(int[] array) {
        ArrayPool pool = this.arrayPool;
        if (pool != null) {
            pool.put(array);
        }

    }
}
