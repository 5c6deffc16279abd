/*
 * Reads and writes UTF-8 text files by paths relative to the external storage root. canWrite
 * reports whether that root is mounted and writable; read and write do not check it themselves.
 */
package storage;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The files of SystemConfig, under the shared storage's root, so that they outlive the app's own
 * data. A missing or unreadable file reads as an empty string; a failed write leaves it as it was.
 */
public abstract class ConfigFileStore {
    public static boolean canWrite() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().canWrite();
    }

    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file throws NoSuchFileException, which is an IOException, so it also ends
            // up here.
            return "";
        }
    }

    public static void write(String path, String value) {
        File file = file(path);
        try {
            // Creates any missing folders first, without checking whether that worked. Files.write
            // then replaces the whole file.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // left as it was
        }
    }

    private static File file(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }
}
