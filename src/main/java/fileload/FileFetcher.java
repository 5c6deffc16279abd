package fileload;

import java.io.File;

import k6.m_2;

public class FileFetcher extends m_2 {

    public FileFetcher(File file) {
        super(file);
    }

}
