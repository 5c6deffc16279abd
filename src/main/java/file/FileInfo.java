/*
 * Derives a file name and MIME type from an http or https URL or from a data URL. parse chooses
 * the branch by scheme. The URL branch takes the last path segment, replaces reserved characters
 * and looks the type up by extension. The data-URL branch reads the declared type and names the
 * file from the clock. Unparseable input in either branch falls back to "file.dat" with an empty
 * type, and getExtension maps the stored type back to an extension.
 */
package file;

import android.util.Log;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileInfo {
    private static final Map<String, String> MIME_EXTENSIONS = new HashMap<>();
    /**
     * Group 1 is the MIME type; the charset and ;base64 parts are optional, and the payload after
     * the comma must be non-empty.
     */
    private static final Pattern DATA_URL_PATTERN =
            Pattern.compile("^data:([^;]+)(;charset=[^;]+)?(;base64)?,(.+)$");

    static {
        MIME_EXTENSIONS.put("image/jpeg", "jpg");
        MIME_EXTENSIONS.put("image/png", "png");
        MIME_EXTENSIONS.put("image/gif", "gif");
        MIME_EXTENSIONS.put("application/pdf", "pdf");
        MIME_EXTENSIONS.put("text/plain", "txt");
        MIME_EXTENSIONS.put("application/msword", "doc");
        MIME_EXTENSIONS.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        MIME_EXTENSIONS.put("application/vnd.ms-excel", "xls");
        MIME_EXTENSIONS.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        MIME_EXTENSIONS.put("application/zip", "zip");
        MIME_EXTENSIONS.put("application/octet-stream", "dat");
    }

    private String fileName;
    private String mimeType;

    private String extractFileName(String path) {
        // 去除查询参数
        int queryIndex = path.indexOf('?');
        if (queryIndex > 0) {
            path = path.substring(0, queryIndex);
        }

        // For "/docs/report.pdf" the last segment is "report.pdf". A path of "/" splits to an
        // empty array and returns null, and an empty path returns ""; parseUrl replaces both with
        // "downloaded_file".
        String[] segments = path.split("/");
        return segments.length > 0 ? sanitizeName(segments[segments.length - 1]) : null;
    }

    private String findMimeType(String originName) {
        // Takes the text after the first dot, so "x.tar.gz" looks up "tar". A name with none
        // looks up "", which matches no type.
        String[] nameParts = originName.split("\\.");
        String extensionName = nameParts.length > 1 ? nameParts[1] : "";
        // The holder lets the lambda set the result. Each extension appears once in the table, so
        // at most one type matches. The match ignores case, so "PHOTO.JPG" yields image/jpeg.
        AtomicReference<String> mimeType = new AtomicReference<>("");
        MIME_EXTENSIONS.forEach((k, v) -> {
            if (v.equalsIgnoreCase(extensionName)) {
                mimeType.set(k);
            }
        });

        return mimeType.get();
    }

    private String makeUniqueName(String extensionName) {
        return System.currentTimeMillis() + "." + extensionName;
    }


    private boolean isHttpUrl(String input) {
        try {
            String s = input.toLowerCase().trim();

            return s.startsWith("http://") || s.startsWith("https://");
        } catch (Exception e) {
            return false;
        }
    }

    private void parseDataUrl(String dataUrl) {
        Matcher matcher = DATA_URL_PATTERN.matcher(dataUrl);
        if (matcher.matches()) {
            String mime = matcher.group(1);
            // For "data:image/png;base64,AAAA" the name is the current milliseconds plus ".png".
            // An unlisted type gets ".dat" but is still stored as the type.
            fileName = makeUniqueName(MIME_EXTENSIONS.getOrDefault(mime, "dat"));
            mimeType = mime;
        } else {
            fileName = "file.dat";
            mimeType = "";
        }
    }

    public static FileInfo create(String url) {
        return new FileInfo().parse(url);
    }

    private void parseUrl(String url) {
        try {
            URL parsedUrl = new URL(url);
            String path = parsedUrl.getPath();
            fileName = extractFileName(path);
            if (fileName == null || fileName.isEmpty()) {
                fileName = "downloaded_file";
            }
            mimeType = findMimeType(fileName);
        } catch (Exception e) {
            fileName = "file.dat";
            mimeType = "";
        }
    }

    /**
     * Dots are kept, so a segment such as ".." passes through unchanged; FileHelper's path check
     * is what rejects it.
     */
    private String sanitizeName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public String getExtension() {
        return MIME_EXTENSIONS.getOrDefault(mimeType, "dat");
    }

    public String getFileName() {
        return fileName;
    }

    public FileInfo parse(String url) {
        Log.i("FileInfo","url: " + isHttpUrl(url));
        if (isHttpUrl(url)) {
            parseUrl(url);
        } else {
            parseDataUrl(url);
        }
        return this;
    }
}
