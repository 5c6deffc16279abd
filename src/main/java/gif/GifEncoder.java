/*
 * Saves a GIF by copying the drawable's underlying byte buffer straight into the target file. An
 * IOException is caught and reported as false. The warning goes through the Sentry logcat adapter
 * only when the tag is loggable at WARN level.
 */
package gif;

import android.util.Log;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.ByteBufferUtil;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;

public class GifEncoder implements ResourceEncoder {

    /** {@inheritDoc} */
    @Override
    public EncodeStrategy getEncodeStrategy(Options options) {
        // SOURCE tells Glide that this encoder writes the original data, not transformed output.
        return EncodeStrategy.SOURCE;
    }

    /** {@inheritDoc} */
    @Override
    public boolean encode(Object data, File file, Options options) {
        // data must be a Resource holding a GifDrawable; anything else fails the casts.
        return writeDataToFile((Resource) data, file, options);
    }

    public boolean writeDataToFile(Resource resource, File file, Options options) {
        // A Resource whose get() is not a GifDrawable fails this cast with a ClassCastException,
        // which is not caught.
        GifDrawable drawable = (GifDrawable) resource.get();
        boolean success = true;
        try {
            ByteBufferUtil.toFile(drawable.getBuffer(), file);
        } catch (IOException e) {
            success = false;
            if (Log.isLoggable(TAG, Log.WARN)) {
                SentryLogcatAdapter.w(TAG, "Failed to encode GIF drawable data", e);
            }
        }
        return success;
    }

    private static final String TAG = "GifEncoder";
}
