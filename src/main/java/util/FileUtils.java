/*
 * Reads a whole file, given its folder and name, as UTF-8 text. It gives null, not an empty
 * string, when reading fails for any I/O reason.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class FileUtils {
    /** The file's text (UTF-8), or null when it cannot be read. */
    public static String readFile(String dir, String name) {
        try {
            return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
