/*
 * Drives the QrCode.scan plugin method through a scripted Host, from the page's call through the
 * camera permission prompt to the capture screen, and checks the reply line that each route
 * prints. Each test starts its own Host, and calls within one Host are numbered upward from #1, so
 * the second and third scans in one test are matched as #2 and #3.
 */
package cc.dormerex.lib_qrcode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.CheckedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

/**
 * J22 QrCode scan: camera permission, the capture screen (camera, manual entry, torch, back).
 */
@RunWith(RobolectricTestRunner.class)
public class QrCaptureCapPluginTest {
    @Test
    public void scanReturnsTheDecodedText() throws Exception {
        Host host = Host.start();
        host.run("call QrCode.scan {}");
        // The first call has no camera permission yet, so the prompt must be answered before the
        // capture screen can be opened.
        host.run("allow");
        assertTrue(host.run("open").contains("open: QrCaptureActivity"));
        String out = host.run("scan 6901234567892").toString();
        assertTrue(out, out.contains("QrCode.scan #1 ok {\"value\":\"6901234567892\"}"));
    }

    @Test
    public void manualEntryTorchBackAndUnreadCode() throws Exception {
        Host host = Host.start();
        // Granting CAMERA up front means no prompt appears, so the script goes straight from the
        // call to opening the capture screen.
        shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
        host.run("call QrCode.scan {}");
        host.run("open");
        host.run("tap qr_torch_toggle");
        assertTrue(((CheckedTextView) host.view("qr_torch_toggle")).isChecked());
        host.run("tap qr_manual_input_button");
        host.run("type edit A-1024");
        String out = host.run("button positive").toString();
        assertTrue(out, out.contains("QrCode.scan #1 ok {\"value\":\"A-1024\"}"));

        host.run("call QrCode.scan {}");
        host.run("open");
        // Leaving by the back button still answers the call; it is rejected with the same message
        // as a scan that read nothing.
        out = host.run("tap qr_back_button").toString();
        assertTrue(out, out.contains("QrCode.scan #2 error {\"message\":\"解析条码失败\"}"));

        host.run("call QrCode.scan {}");
        host.run("open");
        // A scan with no text counts as an unread code: besides the rejection, the app also shows
        // that message as a toast.
        out = host.run("scan").toString();
        assertTrue(out, out.contains("QrCode.scan #3 error {\"message\":\"解析条码失败\"}"));
        assertTrue(out, out.contains("toast: 解析条码失败"));
    }

    @Test
    public void cameraPermissionDeniedRejects() throws Exception {
        Host host = Host.start();
        host.run("call QrCode.scan {}");
        String out = host.run("deny").toString();
        assertTrue(out, out.contains("QrCode.scan #1 error {\"message\":\"扫码需要相机权限\"}"));
        // After a denial the call is rejected, and the capture activity is never started.
        assertFalse(out.contains("started: cc.dormerex.lib_qrcode.view.QrCaptureActivity"));
    }
}
