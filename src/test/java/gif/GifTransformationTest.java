/*
 * Checks that GifTransformation applies a bitmap transformation to a GIF's first frame and keeps
 * it as the frame transformation of the new drawable. A real 64×48 GIF is made by ffmpeg, which
 * must be on the path, decoded with Glide's StandardGifDecoder and wrapped in a GifDrawable with
 * no transformation before being cropped to 32×32.
 */
package gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.UnitTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class GifTransformationTest {
    @Test
    public void theFirstFrameOfAGifGoesThroughTheTransformation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // At 5 frames per second, 0.4 seconds gives two frames; the GIF is written to standard
        // output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=s=64x48:r=5",
                "-t", "0.4", "-f", "gif", "-").start();
        ByteBuffer gif;
        // Reading all output before waitFor keeps ffmpeg from blocking on a full pipe.
        try (InputStream in = ffmpeg.getInputStream()) {
            gif = ByteBuffer.wrap(in.readAllBytes());
        }
        assertEquals(0, ffmpeg.waitFor());
        Glide glide = Glide.get(context);
        StandardGifDecoder decoder = new StandardGifDecoder(
                new BitmapPoolAdapter(glide.getBitmapPool(), glide.getArrayPool()));
        decoder.setData(new GifHeaderParser().setData(gif).parseHeader(), gif);
        // The decoder starts before the first frame, so advance must come before getNextFrame.
        decoder.advance();
        Bitmap firstFrame = decoder.getNextFrame();
        assertEquals(64, firstFrame.getWidth());
        GifDrawable drawable = new GifDrawable(context, decoder, UnitTransformation.get(), 64, 48, firstFrame);

        CenterCrop crop = new CenterCrop();
        // CenterCrop scales by the larger of 32/64 and 32/48, about 0.67, giving about 43×32
        // before the sides are cropped to 32×32.
        Resource<?> out = new GifTransformation(crop)
                .transform(context, new GifDrawableResource(drawable), 32, 32);

        GifDrawable transformed = (GifDrawable) out.get();
        assertSame(crop, transformed.getFrameTransformation());
        assertEquals(32, transformed.getFirstFrame().getWidth());
        assertEquals(32, transformed.getFirstFrame().getHeight());
    }
}
