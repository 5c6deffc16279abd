/*
 * Glide decoder that turns a File model into a resource holding that same File, without reading it
 * and ignoring the requested size. decode and handles cast the raw model to File and delegate to
 * the typed methods.
 */
package fileload;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

public class FileModelLoader implements ResourceDecoder {
    @Override
    public Resource decode(Object model, int width, int height, Options options) {
        return decodeFile((File) model, width, height, options);
    }

    @Override
    public boolean handles(Object model, Options options) {
        return canHandleFile((File) model, options);
    }

    public Resource decodeFile(File model, int width, int height, Options options) {
        return new FileFetcher(model);
    }

    public boolean canHandleFile(File model, Options options) {
        // Every File is accepted.
        return true;
    }

}
