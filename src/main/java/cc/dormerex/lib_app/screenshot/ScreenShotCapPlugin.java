/*
 * Bridges screenshot detection to a web layer. Once the storage-read permission that fits the
 * running Android version is granted, it registers a listener on the shared ScreenShotManager.
 * That listener loads each new screenshot, scales it, encodes it as a Base64 JPEG data URL and
 * emits it with its size as a screenShotChange event. JS callers can start or stop listening and
 * query the permission. Pause stops listening, and resume restarts it if the permission is still
 * granted. load hands the activity to the manager and is meant to run before any start.
 */
package cc.dormerex.lib_app.screenshot;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

import image.ImageUtils;

@CapacitorPlugin(
        name = "ScreenShot",
        permissions = {
                @Permission(alias = ScreenShotCapPlugin.STORAGE_IMAGES, description = "为了识别您刚刚截取的屏幕截图并询问是否需要将截图用于问题反馈，我们需要访问设备存储。", perm = "访问相册图片", strings = {
                        Manifest.permission.READ_MEDIA_IMAGES}),
                @Permission(alias = ScreenShotCapPlugin.STORAGE_EXTERNAL, description = "为了识别您刚刚截取的屏幕截图并询问是否需要将截图用于问题反馈，我们需要访问设备存储。", perm = "访问存储空间", strings = {
                        Manifest.permission.READ_EXTERNAL_STORAGE})
        }
)
@Keep
public class ScreenShotCapPlugin extends Plugin {

    static public final String STORAGE_IMAGES = "STORAGE_IMAGES";
    static public final String STORAGE_EXTERNAL = "STORAGE_EXTERNAL";

    // Uses READ_MEDIA_IMAGES on API 33 (Tiramisu) and above, and READ_EXTERNAL_STORAGE below it;
    // every permission check and request here uses this alias.
    static public final String READ_STORAGE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? STORAGE_IMAGES : STORAGE_EXTERNAL;

    private static final String EVENT_SCREEN_SHOT_CHANGE = "screenShotChange";

    // True from a successful start until stop, so repeated start or resume calls do not start the
    // manager again, and stop does nothing when not listening.
    private boolean isHasScreenShotListener = false;

    // Invoked by name after the permission dialog opened by start, so renaming it requires
    // changing the string passed at that request.
    @PermissionCallback
    @Keep
    private void startListenScreenPermissionCallback(PluginCall call) {
        var state = getPermissionState(READ_STORAGE);
        if (state == PermissionState.GRANTED) {
            startListenScreenShot();
            call.resolve();
        } else {
            call.reject("缺少读取相册图片权限");
        }
    }


    private void startListenScreenShot() {
        if (!isHasScreenShotListener) {
            var manager = ScreenShotManager.getInstance();
            manager.addListener((event -> {
                try {
                    var bitmap = ImageUtils.loadLocalBitmap(event.getPath());
                    // The scaled bitmap replaces the loaded one, so the width and height sent with
                    // the event are those of the scaled image.
                    bitmap = ImageUtils.scaleBitmap(bitmap, 1920.0F, 600);
                    String jpegBase64 = ImageUtils.toBase64(bitmap);
                    var jsobject = new JSObject();
                    jsobject.put("value", "data:image/jpg;base64," + jpegBase64);
                    jsobject.put("width", bitmap.getWidth());
                    jsobject.put("height", bitmap.getHeight());
                    notifyListeners(EVENT_SCREEN_SHOT_CHANGE, jsobject, false);
                    // Recycled only after its size is read and the Base64 string is built, since
                    // the event payload no longer needs the pixels.
                    bitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            manager.start();
            isHasScreenShotListener = true;
        }
    }

    private void stopListenScreenShot() {
        if (isHasScreenShotListener) {
            ScreenShotManager.getInstance().stop();
            isHasScreenShotListener = false;
        }
    }


    @PluginMethod
    @Keep
    public void getPermissions(PluginCall call) {
        var state = getPermissionState(READ_STORAGE);
        if (state != PermissionState.GRANTED) {
            // The framework resolves the callback by this method name, so it must match
            // getPermissionsPermissionsCallback exactly.
            requestPermissionForAlias(READ_STORAGE, call, "getPermissionsPermissionsCallback");
        } else {
            var ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
        }
    }

    @PermissionCallback
    @Keep
    public void getPermissionsPermissionsCallback(PluginCall call) {
        var ret = new JSObject();
        // Always resolves and reports denial as granted false, whereas the start flow rejects the
        // call.
        ret.put("granted", getPermissionState(READ_STORAGE) == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @Override
    protected void handleOnPause() {
        stopListenScreenShot();
        super.handleOnPause();
    }

    @Override
    protected void handleOnResume() {
        // Resume silently skips listening when the permission has been revoked, rather than
        // prompting again.
        var state = getPermissionState(READ_STORAGE);
        if (state == PermissionState.GRANTED) {
            startListenScreenShot();
        }
        super.handleOnResume();
    }

    @Override
    public void load() {
        // The manager needs the activity before start can begin listening.
        ScreenShotManager.getInstance().init(getActivity());
    }


    @PluginMethod
    @Keep
    public void start(PluginCall call) {
        var state = getPermissionState(READ_STORAGE);
        if (state != PermissionState.GRANTED) {
            requestPermissionForAlias(READ_STORAGE, call, "startListenScreenPermissionCallback");
        } else {
            startListenScreenShot();
            call.resolve();
        }
    }

    @PluginMethod
    @Keep
    public void stop(PluginCall call) {
        stopListenScreenShot();
        call.resolve();
    }
}
