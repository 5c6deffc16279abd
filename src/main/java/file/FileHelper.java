/*
 * Writes a string to a file in the app's external files directory under shareData. The string is
 * downloaded when it is an http or https URL and otherwise decoded as Base64, optionally in
 * data-URL form. convertToFile takes the name from the caller or from FileInfo, checks that the
 * resolved path stays inside shareData, then dispatches on the URL test. init must run first to
 * set the shared static context; until then convertToFile fails and returns null, as it does on
 * any error.
 */
package file;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import okhttp3.Response;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import api.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class FileHelper {
    private static final Map<String, String> mimeExtensions = new HashMap<>();
    private static Context context;

    static {
        mimeExtensions.put("image/jpeg", "jpg");
        mimeExtensions.put("image/png", "png");
        mimeExtensions.put("image/gif", "gif");
        mimeExtensions.put("application/pdf", "pdf");
        mimeExtensions.put("text/plain", "txt");
        mimeExtensions.put("application/msword", "doc");
        mimeExtensions.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        mimeExtensions.put("application/vnd.ms-excel", "xls");
        mimeExtensions.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        mimeExtensions.put("application/zip", "zip");
        mimeExtensions.put("application/octet-stream", "dat");
    }

    private static void decodeBase64ToFile(String base64, File targetFile) throws IOException {
        Log.i("FileHelper", "start decodeBase64");
        // A data URL such as "data:image/png;base64,iVBOR" keeps only what follows the first
        // comma; other input is decoded whole. Malformed Base64 makes Base64.decode throw, and
        // convertToFile catches that.
        String cleanBase64 = base64.startsWith("data:") ?
                base64.substring(base64.indexOf(",") + 1) : base64;

        byte[] decodedBytes = Base64.decode(cleanBase64, Base64.DEFAULT);

        // The output stream is wrapped by Sentry's file instrumentation and is closed by
        // try-with-resources even if the write fails.
        try (FileOutputStream fos = SentryFileOutputStream.Factory.create(
                new FileOutputStream(targetFile),
                targetFile)) {
            fos.write(decodedBytes);
        }
    }

    private static void downloadToFile(String url, File targetFile) throws IOException {
        Log.i("FileHelper", "start downloadFromUrl");
        Response response = ApiClient.get(url);

        try (InputStream is = response.body().byteStream();
             FileOutputStream fos = SentryFileOutputStream.Factory.create(
                     new FileOutputStream(targetFile),
                     targetFile)) {
            if (!response.isSuccessful()) {
                throw new IOException("下载失败，状态码: " + response.code());
            }

            // Copies in 4096-byte chunks until read returns -1, so the body is never held whole in
            // memory.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
        }
    }

    public static void init(Context context) {
        FileHelper.context = context;
        Log.i("FileHelper", "init");
    }


    /**
     * The test ignores case and surrounding whitespace; a null input throws inside the try and
     * yields false.
     */
    private static boolean isHttpUrl(String input) {
        try {
            String s = input.toLowerCase().trim();

            return s.startsWith("http://") || s.startsWith("https://");
        } catch (Exception e) {
            return false;
        }
    }

    public static File convertToFile(String input, String fileName) {
        try {
            Log.i("FileHelper", "start convertToFile");
            File outputDir = new File(context.getExternalFilesDir(null), "shareData");


            if (!outputDir.exists()) outputDir.mkdirs();

            File outputFile = null;

            if (TextUtils.isEmpty(fileName)) {
                Log.i("FileHelper", "start parseFileInfo");
                FileInfo fileInfo = FileInfo.create(input);
                outputFile = new File(outputDir, fileInfo.getFileName());
            } else {
                outputFile = new File(outputDir, fileName);
            }
            // The trailing separator keeps a sibling such as shareDataX from passing the prefix
            // test. A name of "../x" resolves outside shareData, so it is rejected and the method
            // returns null.
            String basePath = outputDir.getCanonicalPath() + File.separator;
            if (!outputFile.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("invalid file name: " + outputFile.getName());
            }
            Log.i("FileHelper", "convertToFile: " + input + " -> " + outputFile.getAbsolutePath());
            if (isHttpUrl(input)) {
                downloadToFile(input, outputFile);
            } else {
                decodeBase64ToFile(input, outputFile);
            }
            Log.i("FileHelper", "covertToFile finish,  " + outputFile.length());
            return outputFile;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
