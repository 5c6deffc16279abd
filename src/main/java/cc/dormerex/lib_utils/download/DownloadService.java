/*
 * Bound service that queues downloads with the system DownloadManager into the public Downloads
 * directory and reports progress and completion to per-task callbacks. enqueue stores each
 * callback under its task id, then lazily registers a completion receiver and starts a 50 ms poll
 * on one background thread. Each poll runs queryStatus for every tracked id and posts the JSON to
 * a handler, which turns byte counts into a fraction. The completion broadcast sends progress 1,
 * then onComplete, and drops the callback. downloadManager is assigned in onBind, so the public
 * methods are meant for bound clients.
 */
package cc.dormerex.lib_utils.download;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
    /**
     * A single thread, so polls never run concurrently; it is shut down in stopPolling.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Task id to callback; concurrent because the polling thread iterates it while enqueue, remove
     * and the receiver add and remove entries.
     */
    private final Map<Long, DownloadCallback> callbacks = new ConcurrentHashMap<>();
    private DownloadBinder binder;
    private DownloadManager downloadManager;
    private BroadcastReceiver completeReceiver;
    /**
     * Bound to the looper of the thread that constructs the service, so onProgress runs there and
     * not on the polling thread.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                JSONObject jo = (JSONObject) msg.obj;
                // A status object with no row for the id has no "id", so this yields -1, which
                // matches no callback and nothing is reported.
                Long id = jo.optLong("id", -1L);
                DownloadCallback callback = callbacks.get(id);
                if (callback != null) {
                    double loaded = jo.optDouble("bytesDownloadedSoFar", 0);
                    double total = jo.optDouble("totalSizeBytes", 0);
                    // Progress is loaded / total: 512 of 2048 bytes gives 0.25. A total of zero or
                    // below, as when the size is not yet known, skips the update.
                    if (loaded >= 0 && total > 0) {
                        callback.onProgress((float) (loaded / total), id);
                    }
                }
            }
        }
    };
    /**
     * True once polling starts, so later enqueue calls do not schedule a second repeating task.
     */
    private boolean polling = false;

    @Override
    public IBinder onBind(Intent intent) {
        // The manager is obtained here and not in onCreate, so every other method depends on a
        // bind having happened.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The binder exists before any client can bind.
        binder = new DownloadBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued progress messages so no callback runs after destroy, then stops the poller
        // and the receiver.
        handler.removeCallbacksAndMessages(null);
        stopPolling();
        unregisterCompleteReceiver();
    }

    /**
     * Listens for the system download-complete broadcast; it is registered as exported on Android
     * 13 and later because the system download service sends the broadcast.
     */
    private void registerCompleteReceiver() {
        // 注册广播接收器
        completeReceiver = new DownloadCompleteReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(completeReceiver, filter);
        }
    }

    /**
     * Every 50 ms, with no initial delay, queries each tracked task and hands the result to the
     * handler as message 1. A task stops being polled only when completion or remove takes it out
     * of the map.
     */
    private void startPolling() {
        polling = true;
        scheduler.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        for (Map.Entry<Long, DownloadCallback> entry : callbacks.entrySet()) {
                            Long taskId = entry.getKey();
                            DownloadCallback callback = entry.getValue();
                            if (callback != null) {
                                JSONObject jo = queryStatus(taskId);
                                handler.sendMessage(handler.obtainMessage(1, jo));
                            }
                        }
                    }
                },
                // initialDelay
                0,
                // period
                50,
                // timeUnit
                TimeUnit.MILLISECONDS);
    }

    /**
     * Shutting down ends the repeating task and lets the scheduler thread exit.
     */
    private void stopPolling() {
        polling = false;
        if (!scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }

    private void unregisterCompleteReceiver() {
        if (completeReceiver != null) {
            unregisterReceiver(completeReceiver);
            completeReceiver = null;
        }
    }

    /**
     * Builds a DownloadManager request from options and returns the system task id. It returns 0
     * when url is empty or anything throws, including getString on an absent url. fileName names
     * the file in the public Downloads directory and is the default for title and description.
     * mimeType defaults to application/octet-stream and visibility to visible. A null callback
     * still downloads but is never reported.
     */
    public Long enqueue(JSONObject options, DownloadCallback callback) {
        try {
            String url = options.getString("url");
            String destination = options.optString("fileName");
            int notificationVisibility = options.optInt("notificationVisibility", DownloadManager.Request.VISIBILITY_VISIBLE);
            boolean allowedOverRoaming = options.optBoolean("allowedOverRoaming", false);
            boolean visibleInDownloadsUi = options.optBoolean("visibleInDownloadsUi", true);
            String title = options.optString("title", destination);
            String description = options.optString("description", destination);
            String mimeType = options.optString("mimeType", "application/octet-stream");

            if (TextUtils.isEmpty(url)) {
                return 0L;
            }

            // 创建下载请求
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // 设置请求的属性等参数
            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setMimeType(mimeType);
            request.setNotificationVisibility(notificationVisibility);
            request.setTitle(title);
            request.setDescription(description);
            request.setAllowedOverRoaming(allowedOverRoaming);
            request.setVisibleInDownloadsUi(visibleInDownloadsUi);
            request.allowScanningByMediaScanner();
            // 设置下载路径
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destination);

            // 开始下载任务
            Long taskId = downloadManager.enqueue(request);
            if (callback != null) {
                callbacks.put(taskId, callback);
            }
            // The receiver and the poller start on the first successful enqueue and stay active
            // for the service's lifetime.
            if (completeReceiver == null) {
                registerCompleteReceiver();
            }
            if (!polling) {
                startPolling();
            }
            return taskId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Reads the single DownloadManager row for taskId into JSON with id, title, description,
     * mimeType, the URIs, the timestamp, status, reason and byte counts. When no row matches, the
     * object stays empty; on a JSON error it returns whatever was filled so far.
     */
    public JSONObject queryStatus(long taskId) {
        JSONObject jo = new JSONObject();
        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(taskId);
            Cursor cursor = downloadManager.query(query);

            if (cursor != null && cursor.moveToFirst()) {
                int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                int descriptionIndex = cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
                int mimeTypeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                int localURIIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                int mediaProviderURIIndex =
                        cursor.getColumnIndex(DownloadManager.COLUMN_MEDIAPROVIDER_URI);
                int URIIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                int lastModifiedTimestampIndex =
                        cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);

                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int bytesSoFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                jo.put("id", taskId);
                jo.put("title", cursor.getString(titleIndex));
                jo.put("description", cursor.getString(descriptionIndex));
                jo.put("mimeType", cursor.getString(mimeTypeIndex));
                jo.put("localUri", cursor.getString(localURIIndex));
                jo.put("mediaProviderUri", cursor.getString(mediaProviderURIIndex));
                jo.put("uri", cursor.getString(URIIndex));
                jo.put("lastModifiedTimestamp", cursor.getLong(lastModifiedTimestampIndex));

                jo.put("status", cursor.getInt(statusIndex));
                jo.put("reason", cursor.getInt(reasonIndex));

                jo.put("bytesDownloadedSoFar", cursor.getLong(bytesSoFarIndex));
                jo.put("totalSizeBytes", cursor.getLong(totalSizeIndex));
            }
            // Closed on both the found and the empty paths.
            if (cursor != null) {
                cursor.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Cancels the download and drops its callback, so no later progress or completion is reported
     * for it.
     */
    public void remove(Long taskId) {
        downloadManager.remove(taskId);
        callbacks.remove(taskId);
    }

    /**
     * onProgress receives a fraction from 0 to 1; onComplete always follows a final onProgress(1)
     * for the same id.
     */
    public interface DownloadCallback {
        void onComplete(Long taskId, Uri file);

        void onProgress(float progress, Long taskId);
    }

    /**
     * Returned from onBind so a client in the same process can reach the service instance
     * directly.
     */
    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {

        /**
         * An id of -1 when the extra is absent matches no callback. If no bind has happened,
         * downloadManager is null and the broadcast is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // 处理下载完成的逻辑
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // 使用downloadId进行后续处理，比如获取下载文件的详细信息等
            if (downloadManager == null) {
                return;
            }
            switch (intent.getAction()) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    // 下载完成
                    DownloadCallback callback = callbacks.get(downloadId);
                    if (callback != null) {
                        Uri fileUri = downloadManager.getUriForDownloadedFile(downloadId);
                        callback.onProgress(1f, downloadId);
                        callback.onComplete(downloadId, fileUri);
                        // Removed after completion so polling stops querying this task.
                        callbacks.remove(downloadId);
                    }
                    break;
            }
        }
    }
}
