/*
 * Turns a Uri or a bundled asset into a real file path. A file Uri gives its own path, while
 * content and assets are streamed through copy into the app's cache directory, and that file's
 * absolute path is returned. isVideo decides by MIME type. A copy overwrites any earlier file of
 * the same name, and nothing here removes the copies.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File paths for content that tools outside the app's streams (FFmpeg) read by path.
 */
public abstract class UriPathUtils {
    /**
     * By the type that the content's provider gives, or else by the file extension.
     */
    public static boolean isVideo(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            // The extension is read from the whole Uri string, so a content Uri with no extension
            // and no provider type gives null, and isVideo returns false.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }
        return type != null && type.startsWith("video/");
    }

    /**
     * A file Uri's own path; other content is copied, under its display name, into the app's
     * cache, and that copy's path is given. Null when it cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        // A Uri without a scheme is treated as a plain path, like a file Uri.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The last path segment is the file name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // new File(name).getName() keeps only the last part of the name, so a display name
            // such as "a/b.mp4" is written as b.mp4 directly in the cache.
            return copy(in, new File(context.getCacheDir(), new File(name).getName()));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The path of a copy of the bundled asset in the app's cache. Null when there is no such asset.
     */
    public static String getAssetPath(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            // Unlike getPath, the asset name keeps its folders, so "video/intro.mp4" is written to
            // video/intro.mp4 under the cache directory, and copy creates the folders.
            return copy(in, new File(context.getCacheDir(), assetName));
        } catch (IOException e) {
            return null;
        }
    }

    private static String copy(InputStream in, File file) throws IOException {
        // openInputStream may return null; that is turned into an IOException so that callers
        // return null.
        if (in == null) {
            throw new IOException("No content for " + file.getName());
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KiB chunks until read returns -1; try-with-resources closes the output
            // stream here, and each caller closes its input.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file.getAbsolutePath();
    }
}
