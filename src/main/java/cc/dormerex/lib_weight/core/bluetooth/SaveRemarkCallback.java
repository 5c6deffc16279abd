/*
 * Handles the server reply to a remark save. If the reply JSON has success set to true, it closes
 * the dialog, stores the remark under the upper-case MAC and refreshes the list on the UI thread.
 * A false flag, unreadable JSON or a missing body ends in a generic failure toast, and a network
 * failure shows the exception message.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.content.DialogInterface;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 保存备注的回调
 */
class SaveRemarkCallback implements Callback {
    /**
     * Captured when the request is sent, so the reply updates the device that was being edited.
     */
    final BluetoothScanActivity activity;
    final DialogInterface dialog;
    final String mac;
    final String remark;

    SaveRemarkCallback(BluetoothScanActivity activity, DialogInterface dialog, String mac, String remark) {
        this.activity = activity;
        this.dialog = dialog;
        this.mac = mac;
        this.remark = remark;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // postMessageFor shows the toast on the UI thread, so it can be called from the network
        // callback.
        BluetoothScanActivity.postMessageFor(activity, "设置失败，" + e.getMessage());
    }

    private void refreshAdapter() {
        BluetoothScanActivity.getDeviceAdapter(this.activity).refresh();
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            // Any exception here, including a null body or a missing key, is caught and falls
            // through to the generic message.
            if (new JSONObject(response.body().string()).getBoolean("success")) {
                dialog.cancel();
                // Upper-cased to match the keys that bind looks up.
                BluetoothScanActivity.getDeviceAdapter(activity).remarks.put(mac.toUpperCase(), this.remark);
                this.activity.runOnUiThread(this::refreshAdapter);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        BluetoothScanActivity.postMessageFor(activity, "设置失败，请稍候重试");
    }
}
