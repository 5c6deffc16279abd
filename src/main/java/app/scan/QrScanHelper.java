/*
 * Runs a QR scan for the given activity: scan first makes sure the camera permission has been
 * obtained through PermissionRequester, then startScanActivity launches QrCaptureActivity through
 * ActivityLauncher, and onScanResult turns the returned ActivityResult into exactly one
 * ScanCallback call. The permission outcome is cached in cameraGranted, so later scans on the same
 * helper skip the permission request. Both collaborators are built in the constructor from the
 * same activity.
 */
package app.scan;

import androidx.activity.result.ActivityResult;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import permission.PermissionRequester;

import launcher.ActivityLauncher;

import cc.dormerex.lib_qrcode.view.QrCaptureActivity;

/**
 * 二维码扫描帮助类：输入 AppCompatActivity，
 * 1. 请求相机权限（通过 PermissionRequester）
 * 2. 通过 ActivityLauncher 启动 QrCaptureActivity 扫码界面
 * 3. 通过 ScanCallback 返回扫码结果或错误
 */
public class QrScanHelper {
    private final AppCompatActivity activity;
    private final PermissionRequester permissionRequester;
    private final ActivityLauncher activityLauncher;
    /**
     * Set to true only after a successful request and never reset in this class, so once granted
     * every later scan on this helper goes straight to the scanner.
     */
    private boolean cameraGranted = false; // 本地缓存权限状态

    public QrScanHelper(@NonNull AppCompatActivity activity) {
        this.activity = activity;
        this.permissionRequester = new PermissionRequester(activity);
        this.activityLauncher = new ActivityLauncher(activity);
    }

    public interface ScanCallback {
        void onResult(@NonNull String result);
        void onError(@NonNull String message);
    }

    /**
     * Either path ends in exactly one callback call: onError when permission is denied, otherwise
     * whatever onScanResult reports once the scanner returns.
     */
    public void scan(@NonNull ScanCallback callback) {
        if (cameraGranted) {
            startScanActivity(callback);
        } else {
            permissionRequester.setRationale("相机", "扫码")
                    .request(Manifest.permission.CAMERA, new PermissionRequester.PermissionCallback() {
                        @Override
                        public void onSuccess() {
                            cameraGranted = true;
                            startScanActivity(callback);
                        }
                        @Override
                        public boolean onDenied() {
                            callback.onError("扫码需要相机权限");
                            return false;
                        }
                    });
        }
    }

    private void startScanActivity(@NonNull ScanCallback callback) {
        Intent intent = new Intent(activity, QrCaptureActivity.class);
        // The lambda captures the caller's callback, so the scanner's result is routed back to the
        // same scan request that started it.
        activityLauncher.launchForResult(intent, result -> this.onScanResult(callback, result));
    }

    private void onScanResult(ScanCallback callback, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null && data.getExtras() != null) {
                Bundle bundle = data.getExtras();
                // Type 1 is the only accepted success; its result_string extra is passed on as the
                // scan text and the method returns early.
                if (bundle.getInt("result_type") == 1) {
                    callback.onResult(bundle.getString("result_string"));
                    return;
                } else {
                    // Any other type shows a toast on the main looper and then falls through to
                    // the shared onError below, so the user sees the message and the caller still
                    // gets an error.
                    postToMain(this::showParseError);
                }
            }
        }
        // 失败或取消
        callback.onError("解析条码失败");
    }
    private void showParseError() {
        Toast.makeText(activity, "解析条码失败", Toast.LENGTH_SHORT).show();
    }

    private void postToMain(@NonNull Runnable task) {
        // A new Handler bound to the activity's main looper means the toast is shown on the UI
        // thread whichever thread delivered the result.
        Handler handler = new Handler(activity.getMainLooper());
        handler.post(task);
    }
}
