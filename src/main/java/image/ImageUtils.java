/*
 * Static helpers that move bitmaps between base64 text, files, URLs and smaller sizes. Decoding
 * goes through BitmapFactory, which returns null rather than throwing for data that is not an
 * image. Encoding compresses into memory and base64-encodes the bytes. The shrink helpers halve a
 * bitmap until its JPEG fits a byte limit, and always hand back a new bitmap.
 */
package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import api.ApiClient;
import okhttp3.Response;

public class ImageUtils {
    /**
     * Decodes a base64 image; a data URL's prefix up to the first comma is skipped.
     */
    public static Bitmap toBitmap(String base64) {
        // Without a comma, indexOf gives -1, so substring(0) keeps the whole string.
        String data = base64.startsWith("data:") ? base64.substring(base64.indexOf(',') + 1) : base64;
        // Text that is not base64 throws IllegalArgumentException here; bytes that are not an
        // image make the next line return null.
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The bitmap as JPEG, in base64 without line breaks.
     */
    public static String toBase64(Bitmap bitmap) {
        return encode(bitmap, Bitmap.CompressFormat.JPEG);
    }

    /**
     * The bitmap as PNG, in base64 without line breaks.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        return encode(bitmap, Bitmap.CompressFormat.PNG);
    }

    private static String encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality value; for JPEG, 100 is the least lossy setting.
        bitmap.compress(format, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Null when the file is missing or not an image.
     */
    public static Bitmap loadLocalBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Blocks on the download. Null on any failure.
     */
    public static Bitmap downloadBitmap(String url) {
        try (Response response = ApiClient.get(url)) {
            // The body is read into the bitmap before try-with-resources closes the response.
            return response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Scales down, keeping the aspect ratio, so that the longer side is at most maxLongSide and the
     * shorter at most maxShortSide. A bitmap within both is returned as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float maxLongSide, int maxShortSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The smaller of the two ratios wins: 4000x3000 with limits 1280 and 720 gives min(0.32,
        // 0.24) = 0.24, so the result is 960x720.
        float scale = Math.min(maxLongSide / Math.max(width, height), (float) maxShortSide / Math.min(width, height));
        if (scale >= 1) {
            return bitmap;
        }
        // Math.max keeps each side at least 1 pixel, because createScaledBitmap rejects a zero
        // size.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * Writes the bitmap as JPEG into the shared folder (the one FileHelper fills). Null on failure.
     */
    public static File saveBitmapToFile(Context context, Bitmap bitmap, String fileName) {
        File dir = new File(context.getExternalFilesDir(null), "shareData");
        // The result of mkdirs is not checked; a folder that cannot be made surfaces as the
        // FileNotFoundException caught below.
        dir.mkdirs();
        // A file of the same name is overwritten.
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A new bitmap small enough for a WeChat message thumbnail (32 KB as JPEG); the caller may
     * recycle it.
     */
    public static Bitmap compressThumb(Bitmap bitmap) {
        return shrinkTo(bitmap, 32 * 1024);
    }

    /**
     * A new bitmap small enough for a mini-program card's image (128 KB as JPEG).
     */
    public static Bitmap compressAppletThumb(Bitmap bitmap) {
        return shrinkTo(bitmap, 128 * 1024);
    }

    private static Bitmap shrinkTo(Bitmap bitmap, int maxBytes) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        while (true) {
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // createScaledBitmap returns the input itself when the size is unchanged. Copying
            // keeps the result distinct, so recycling it never frees the caller's bitmap.
            if (thumb == bitmap) {
                thumb = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            // The same JPEG quality that WXMediaMessage.setThumbImage encodes with.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
            // The loop stops once the JPEG is within the limit, or at 1x1 even if it is still too
            // big, so it always ends.
            if (out.size() <= maxBytes || (width == 1 && height == 1)) {
                return thumb;
            }
            thumb.recycle();
            // Both sides halve each round: a 1000x600 image that is too big is tried next at
            // 500x300, then at 250x150.
            width = Math.max(1, width / 2);
            height = Math.max(1, height / 2);
        }
    }
}
