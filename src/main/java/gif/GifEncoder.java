package gif;

import android.util.Log;

import engine.CachedResource;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;

import load.EncodingStrategy;
import load.FileEncoder;
import load.LoadOptions;

import util.BufferFiles;

/**
 * Saves a GIF by writing the drawable's original encoded bytes, not by re-encoding frames. That is
 * why the strategy is SOURCE.
 */
public class GifEncoder implements FileEncoder {

    /** {@inheritDoc} */
    @Override
    public EncodingStrategy getEncodingStrategy(LoadOptions options) {
        return EncodingStrategy.SOURCE;
    }

    /** {@inheritDoc} */
    @Override
    public boolean encode(Object data, File file, LoadOptions options) {
        // data must be a CachedResource holding a GifDrawable; anything else fails the casts.
        return writeDataToFile((CachedResource) data, file, options);
    }

    public boolean writeDataToFile(CachedResource resource, File file, LoadOptions options) {
        GifDrawable drawable = (GifDrawable) resource.get();
        boolean success = true;
        try {
            BufferFiles.writeToFile(drawable.getBuffer(), file);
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
