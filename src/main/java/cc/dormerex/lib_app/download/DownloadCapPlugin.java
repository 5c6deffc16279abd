/*
 * Exposes file downloads to web code through the plugin bridge. download copies the call's options
 * into a JSONObject, enqueues it with the DownloadServiceClient singleton and resolves with the
 * returned id. queryStatus and stopDownload take that id back. Progress and completion events
 * reach JS listeners only when a downloadProgress listener was registered at the moment download
 * was called.
 */
package cc.dormerex.lib_app.download;

import android.net.Uri;

import androidx.annotation.Keep;

import cc.dormerex.lib_utils.download.DownloadService;
import cc.dormerex.lib_utils.download.DownloadServiceClient;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
@CapacitorPlugin(name = "Download")
public class DownloadCapPlugin extends Plugin {
    private static final String EVENT_DOWNLOAD_COMPLETE = "downloadComplete";
    private static final String EVENT_DOWNLOAD_PROGRESS = "downloadProgress";

    @Keep
    @PluginMethod
    public void download(PluginCall call) {
        try {
            String url = call.getString("url");
            String fileName = call.getString("fileName");
            // "filename" is accepted as a fallback key, and is read only when "fileName" is
            // absent.
            if (fileName == null) {
                fileName = call.getString("filename");
            }
            Integer notificationVisibility = call.getInt("notificationVisibility");
            Boolean allowedOverRoaming = call.getBoolean("allowedOverRoaming");
            Boolean visibleInDownloadsUi = call.getBoolean("visibleInDownloadsUi");
            String title = call.getString("title");
            String description = call.getString("description");
            String mimeType = call.getString("mimeType");
            // Options the caller left out are null here, and org.json's put with a null value
            // removes the key, so absent options never appear in the request.
            JSONObject data = new JSONObject();
            data.put("url", url);
            data.put("fileName", fileName);
            data.put("notificationVisibility", notificationVisibility);
            data.put("allowedOverRoaming", allowedOverRoaming);
            data.put("visibleInDownloadsUi", visibleInDownloadsUi);
            data.put("title", title);
            data.put("description", description);
            data.put("mimeType", mimeType);
            // The callback is null when no progress listener exists at enqueue time, so that
            // download also sends no completion event, and listeners added later get nothing for
            // it.
            DownloadService.DownloadCallback callback = hasListeners(EVENT_DOWNLOAD_PROGRESS) ? new DownloadService.DownloadCallback() {
                @Override
                public void onProgress(float progress, Long downloadId) {
                    JSObject jsObject = new JSObject();
                    jsObject.put("fraction", progress);
                    jsObject.put("id", downloadId);
                    notifyListeners(EVENT_DOWNLOAD_PROGRESS, jsObject);
                }

                @Override
                public void onComplete(Long downloadId, Uri uri) {
                    // A completion without a Uri is dropped, so JS learns of it only through
                    // queryStatus.
                    if (uri != null) {
                        JSObject jsObject = new JSObject();
                        jsObject.put("id", downloadId);
                        jsObject.putString("url", uri != null ? uri.toString() : "");
                        notifyListeners(EVENT_DOWNLOAD_COMPLETE, jsObject);
                    }
                }
            } : null;
            // The returned id goes back to JS as "id" and is the key that queryStatus and
            // stopDownload expect.
            Long downloadId = DownloadServiceClient.getInstance().enqueue(data, callback);
            JSObject jsObject = new JSObject();
            jsObject.put("id", downloadId);
            call.resolve(jsObject);
        } catch (JSONException e) {
        }
    }

    @Keep
    @PluginMethod
    public void queryStatus(PluginCall call) {
        Long downloadId = call.getLong("id");
        // Without an id the call still resolves, but with no data.
        if (downloadId != null) {
            try {
                // The status JSON is rebuilt from its string form; a parse failure rejects the
                // call with the exception message.
                call.resolve(new JSObject(DownloadServiceClient.getInstance().queryStatus(downloadId).toString()));
            } catch (JSONException e) {
                call.reject(e.getMessage());
            }
            return;
        }
        call.resolve();
    }

    @Keep
    @PluginMethod
    public void stopDownload(PluginCall call) {
        Long downloadId = call.getLong("id");
        // A missing id removes nothing, yet the call still resolves.
        if (downloadId != null) {
            DownloadServiceClient.getInstance().remove(downloadId);
        }
        call.resolve();
    }
}
