/*
 * Applies an ordinary bitmap Transformation to an animated GIF. It runs the transformation on the
 * first frame only, then hands the transformation and the resulting bitmap to the GifDrawable for
 * its later frames. The incoming resource is returned unchanged, because the drawable is modified
 * in place. Cache keys, equality and hash codes all delegate to the wrapped transformation.
 */
package gif;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public class GifTransformation implements Transformation {


    private final Transformation wrappedTransformation;

    public GifTransformation(Transformation transformation) {
        wrappedTransformation = Preconditions.checkNotNull(transformation);
    }

    @Override
    public Resource transform(Context context, Resource resource, int outWidth, int outHeight) {
        GifDrawable drawable = (GifDrawable) resource.get();
        BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
        Bitmap bitmap = drawable.getFirstFrame();
        // The frame is wrapped with the pool so the wrapped transformation can treat it like any
        // other bitmap resource.
        Resource frameResource = new BitmapResource(bitmap, bitmapPool);
        Resource transformed = wrappedTransformation.transform(context, frameResource, outWidth, outHeight);

        // If a new resource came back, the temporary frame wrapper is recycled. If the same
        // resource came back, its bitmap is still in use and must stay out of the pool.
        if (!frameResource.equals(transformed)) {
            frameResource.recycle();
        }

        Bitmap transformedBitmap = (Bitmap) transformed.get();
        drawable.setFrameTransformation(wrappedTransformation, transformedBitmap);
        return resource;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        wrappedTransformation.updateDiskCacheKey(messageDigest);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GifTransformation) {
            GifTransformation other = (GifTransformation) o;
            return wrappedTransformation.equals(other.wrappedTransformation);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return wrappedTransformation.hashCode();
    }
}
