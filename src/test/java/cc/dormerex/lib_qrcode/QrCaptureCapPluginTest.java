package cc.dormerex.lib_qrcode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;

import cc.dormerex.lib_webview.Bridge;
import cc.dormerex.lib_webview.BridgeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

/**
 * J22 QrCode scan: camera permission, the capture screen (camera, manual entry, torch, back).
 */
@RunWith(RobolectricTestRunner.class)
public class QrCaptureCapPluginTest {
    /** Sends scan as the page does, without waiting for its reply, which comes from the screen. */
    private static void scan(Host host) throws Exception {
        Bridge bridge = ((BridgeActivity) host.front()).getBridge();
        ((Bridge.MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(new JSONObject().put("callbackId", "p").put("pluginId", "QrCode")
                        .put("methodName", "scan").put("options", new JSONObject()).toString());
        host.pump(300);
    }

    @Test
    public void scanReturnsTheDecodedText() throws Exception {
        Host host = Host.startWith(QrCaptureCapPlugin.class);
        scan(host);
        host.run("allow");
        assertTrue(host.run("open").contains("open: QrCaptureActivity"));
        String out = host.run("scan 6901234567892").toString();
        assertTrue(out, out.contains("QrCode.scan #p ok {\"value\":\"6901234567892\"}"));
    }

    @Test
    public void manualEntryTorchBackAndUnreadCode() throws Exception {
        Host host = Host.startWith(QrCaptureCapPlugin.class);
        shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
        scan(host);
        host.run("open");
        host.run("tap qr_torch_toggle");
        assertTrue(((CheckedTextView) host.view("qr_torch_toggle")).isChecked());
        host.run("tap qr_manual_input_button");
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("A-1024");
        String out = host.run("button positive").toString();
        assertTrue(out, out.contains("QrCode.scan #p ok {\"value\":\"A-1024\"}"));

        scan(host);
        host.run("open");
        out = host.run("tap qr_back_button").toString();
        assertTrue(out, out.contains("QrCode.scan #p error {\"message\":\"解析条码失败\"}"));

        scan(host);
        host.run("open");
        out = host.run("scan").toString();
        assertTrue(out, out.contains("QrCode.scan #p error {\"message\":\"解析条码失败\"}"));
        assertTrue(out, out.contains("toast: 解析条码失败"));
    }

    @Test
    public void cameraPermissionDeniedRejects() throws Exception {
        Host host = Host.startWith(QrCaptureCapPlugin.class);
        scan(host);
        String out = host.run("deny").toString();
        assertTrue(out, out.contains("QrCode.scan #p error {\"message\":\"扫码需要相机权限\"}"));
        assertFalse(out.contains("started: cc.dormerex.lib_qrcode.view.QrCaptureActivity"));
    }
}
