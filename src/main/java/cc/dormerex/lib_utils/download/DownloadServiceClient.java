/*
 * Process-wide singleton that binds to DownloadService and forwards enqueue, queryStatus and
 * remove to the instance exposed by its binder. bind must be called first. The connection arrives
 * asynchronously, and until onServiceConnected runs, or after a disconnect, the calls fall back to
 * 0, an empty JSON object or a no-op.
 */
package cc.dormerex.lib_utils.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.json.JSONObject;

public class DownloadServiceClient {
    private DownloadService service = null;
    private final ServiceConnection connection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    // The cast holds only for a service in the same process, since DownloadBinder
                    // is a plain local Binder.
                    DownloadService.DownloadBinder curBinder = (DownloadService.DownloadBinder) iBinder;
                    service = curBinder.getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    service = null;
                }
            };

    public static DownloadServiceClient getInstance() {
        return DownloadServiceClient.SingletonHolder.INSTANCE;
    }

    public Long enqueue(JSONObject options, DownloadService.DownloadCallback callback) {
        if (service == null) {
            // 0 is also the service's failure value, so a caller sees the same result for an
            // unbound client and a failed request.
            return 0L;
        }
        return service.enqueue(options, callback);
    }

    public void bind(Context context) {
        Intent bindIntent = new Intent(context, DownloadService.class);
        context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
    }

    public JSONObject queryStatus(Long taskId) {
        if (service == null) {
            return new JSONObject();
        }
        return service.queryStatus(taskId);
    }

    public void remove(long taskId) {
        if (service == null) {
            return;
        }
        service.remove(taskId);
    }

    /**
     * The holder class loads on the first getInstance call, which creates the single instance at
     * that point.
     */
    private static abstract class SingletonHolder {
        public static DownloadServiceClient INSTANCE = new DownloadServiceClient();
    }
}
