/*
 * Exposes a "QrCode" plugin whose scan method lets the web layer read a QR code. load builds a
 * QrScanHelper on the bridge's activity, and scan forwards each call to it. The call resolves with
 * the text under "value" or rejects with the helper's error message. load must run before scan,
 * since qrCapture is set only there.
 */
package cc.dormerex.lib_qrcode;

import androidx.annotation.Keep;

import app.scan.QrScanHelper;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "QrCode")
@Keep
public class QrCaptureCapPlugin extends Plugin {
    private QrScanHelper qrCapture;

    @Override
    public void load() {
        super.load();
        qrCapture = new QrScanHelper(getBridge().getActivity());
    }

    @PluginMethod
    @Keep
    public void scan(PluginCall call) {
        // Each call gets its own callback, so every call is settled by its own scan outcome.
        qrCapture.scan(new QrScanHelper.ScanCallback() {
            @Override
            public void onResult(String result) {
                JSObject res = new JSObject();
                res.put("value", result);
                call.resolve(res);
            }

            @Override
            public void onError(String errorMsg) {
                call.reject(errorMsg);
            }
        });
    }
}
