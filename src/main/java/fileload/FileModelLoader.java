package fileload;

import c6.i_2;
import c6.k_2;

import e6.v_2;

import java.io.File;

public class FileModelLoader implements k_2 {
    @Override
    public v_2 a(Object model, int width, int height, i_2 options) {
        return decodeFile((File) model, width, height, options);
    }

    @Override
    public boolean b(Object model, i_2 options) {
        return canHandleFile((File) model, options);
    }

    public v_2 decodeFile(File model, int width, int height, i_2 options) {
        return new FileFetcher(model);
    }

    public boolean canHandleFile(File model, i_2 options) {
        return true;
    }

}
