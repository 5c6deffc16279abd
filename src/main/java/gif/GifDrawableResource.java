/*
 * Wraps a GifDrawable as a Glide resource. initialize prepares the first frame for drawing,
 * recycle stops the animation before freeing its frames, and the size reported to Glide comes from
 * the drawable.
 */
package gif;

import com.bumptech.glide.load.resource.drawable.DrawableResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public class GifDrawableResource extends DrawableResource<GifDrawable> {

    public GifDrawableResource(GifDrawable gifDrawable) {
        super(gifDrawable);
    }

    @Override
    public void initialize() {
        ((GifDrawable) drawable).getFirstFrame().prepareToDraw();
    }

    @Override
    public void recycle() {
        ((GifDrawable) drawable).stop();
        ((GifDrawable) drawable).recycle();
    }

    /** {@inheritDoc} */
    @Override
    public Class<GifDrawable> getResourceClass() {
        return GifDrawable.class;
    }

    /** {@inheritDoc} */
    @Override
    public int getSize() {
        return ((GifDrawable) drawable).getSize();
    }
}
