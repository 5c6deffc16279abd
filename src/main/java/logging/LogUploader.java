/*
 * Uploads one finished daily log through a LogCallback and deletes older files. start runs the
 * upload once on a new thread via LogUploadTask.
 */
package logging;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.FileUtils;
import report.LogCallback;

public class LogUploader {

    public File logDir = null;
    public LogCallback uploader = null;

    public LogUploader(String logDirPath, LogCallback uploader) {
        logDir = new File(logDirPath);
        this.uploader = uploader;
    }

    /**
     * Returns an empty string if building the JSON throws.
     */
    public static String buildErrorJson(String errorMsg) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "id");
            json.put("error", errorMsg);
            return json.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String todayLogName() {
        Calendar cal = Calendar.getInstance();
        Date today = cal.getTime();
        String format = "yyyyMMdd";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(today) + ".log";
    }

    /**
     * Names sort by date because they follow the yyyyMMdd.log pattern. With A.log, B.log and
     * today's file, B.log is uploaded and A.log and B.log are deleted, keeping today's file. If
     * the callback reports failure, deleteCount drops by one, so B.log survives and only A.log is
     * deleted.
     */
    public final synchronized void uploadAndCleanup() throws JSONException {
        if (logDir == null || !logDir.exists() || !logDir.isDirectory() || logDir.list().length == 0)
            return;

        List<String> logNames = new ArrayList<>();
        for (String fileName: logDir.list()) logNames.add(fileName);
        Collections.sort(logNames);

        // 当天的日志还在写入, 上传前一个
        String fileToUpload = logNames.get(logNames.size() - 1);
        int deleteCount = logNames.size();
        if (fileToUpload.equals(todayLogName())) {
            // If today's file is the only one, there is nothing finished to upload.
            if (logNames.size() < 2) return;
            fileToUpload = logNames.get(logNames.size() - 2);
            deleteCount--;
        }

        String uploadJson = buildErrorJson(FileUtils.readFile(logDir.getAbsolutePath(),
                fileToUpload));

        if (!uploader.logCollect(uploadJson)) deleteCount--;
        for (int i = 0; i < deleteCount; ++i) {
            String f = logNames.get(i);
            new File(logDir, f).delete();
        }
    }

    public static void runUpload(LogUploader logUploader) throws JSONException {
        logUploader.uploadAndCleanup();
    }

    public void start(Context context) {
        // context is not used.
        new Thread(new LogUploadTask(this)).start();
    }
}
