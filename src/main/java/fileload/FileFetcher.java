/*
 * Wraps a File in a Glide resource that returns it unchanged.
 */
package fileload;

import java.io.File;

import com.bumptech.glide.load.resource.SimpleResource;

public class FileFetcher extends SimpleResource<File> {

    public FileFetcher(File file) {
        super(file);
    }

}
