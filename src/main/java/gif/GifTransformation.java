package gif;

import android.content.Context;
import android.graphics.Bitmap;

import bitmap.PooledBitmapResource;

import com.bumptech.glide.Glide;

import engine.CachedResource;

import java.security.MessageDigest;

import load.ResourceTransformation;

import recycle.BitmapRecycler;

import util.Checks;

/**
 * Applies the wrapped bitmap transformation to the first frame only. The drawable keeps the
 * transformation and the transformed bitmap for its other frames.
 */
public class GifTransformation implements ResourceTransformation {


    private final ResourceTransformation wrappedTransformation;

    public GifTransformation(ResourceTransformation transformation) {
        wrappedTransformation = Checks.notNull(transformation);
    }

    @Override
    public CachedResource transform(Context context, CachedResource resource, int outWidth, int outHeight) {
        GifDrawable drawable = (GifDrawable) resource.get();
        BitmapRecycler bitmapPool = Glide.c(context).f();
        Bitmap bitmap = drawable.getFirstFrame();
        // The first frame is wrapped so the wrapped transformation receives the bitmap resource
        // type it expects.
        CachedResource frameResource = new PooledBitmapResource(bitmap, bitmapPool);
        CachedResource transformed = wrappedTransformation.transform(context, frameResource, outWidth, outHeight);

        // If the transformation returned its input unchanged, that wrapper is the result and must
        // not be recycled.
        if (!frameResource.equals(transformed)) {
            frameResource.recycle();
        }

        Bitmap transformedBitmap = (Bitmap) transformed.get();
        drawable.setFrameTransformation(wrappedTransformation, transformedBitmap);
        // The same resource comes back; the transformed output is carried inside the drawable.
        return resource;
    }

    /**
     * Digest, equals and hashCode all follow the wrapped transformation. Wrappers of equal
     * transformations therefore give the same cache key.
     */
    @Override
    public void updateDigest(MessageDigest messageDigest) {
        wrappedTransformation.updateDigest(messageDigest);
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
