/*
 * Lazily creates and caches one WeightHandler per WeightType for a single activity. Every handler
 * is built with the same PermissionRequester and ActivityLauncher, which are created once in the
 * constructor.
 */
package cc.dormerex.lib_weight;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import launcher.ActivityLauncher;
import permission.PermissionRequester;

import handler.WeightHandler;
import app.bluetooth.BluetoothConnector;
import zqeb.ZqebHandler;
import model.WeightType;

import java.util.HashMap;
import java.util.Map;

public class WeightHandlerRegistry {
    private final AppCompatActivity activity;
    private final Map<WeightType, WeightHandler> handlers = new HashMap<>();
    private final PermissionRequester permissionRequester;
    private final ActivityLauncher activityLauncher;


    public WeightHandlerRegistry(AppCompatActivity activity) {
        this.activity = activity;
        this.activityLauncher = new ActivityLauncher(activity);
        this.permissionRequester = new PermissionRequester(activity);

    }

    public void resume() {
        // Only handlers already created by getHandler are resumed. Types never requested are
        // skipped.
        for (WeightHandler handler : handlers.values()) {
            handler.resume();
        }
    }

    /**
     * Disconnects each cached handler but keeps it in the map, so a later resume or getHandler
     * reuses the same instance.
     */
    public void pause() {
        for (WeightHandler handler : handlers.values()) {
            handler.disconnect();
        }
    }

    /**
     * Returns null for ZQEB on SDK_INT at or above S, and for any type without a case. Since null
     * is not cached, each later call tries creation again.
     */
    public WeightHandler getHandler(WeightType type) {
        WeightHandler handler = handlers.get(type);
        if (handler == null) {
            switch (type) {
                case BLUETOOTH:
                    handlers.put(WeightType.BLUETOOTH, new BluetoothConnector(activity, permissionRequester, activityLauncher));
                    break;
                case ZQEB:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        //安卓12及以上不支持ZQEB电子秤
                        handlers.put(WeightType.ZQEB, new ZqebHandler(activity, permissionRequester, activityLauncher));
                    }
                    break;
            }
            handler = handlers.get(type);
        }
        return handler;
    }
}
