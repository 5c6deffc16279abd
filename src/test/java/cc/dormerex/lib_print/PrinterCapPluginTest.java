package cc.dormerex.lib_print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import api.ApiClient;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class PrinterCapPluginTest {
    private static final String MAC = "00:11:22:AA:BB:CC";
    private static final String CLASSIC = "{\"type\":\"CLASSIC_BLUETOOTH\",\"mac\":\"" + MAC + "\"";
    /** 16 x 2 pixels, the left half black. */
    private static final String HALF_BLACK_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAACCAIAAADej8umAAAAEklEQVR42mNgwAH+4wAMpGoAAOnML9G4WP2dAAAAAElFTkSuQmCC";

    private Host host;

    @Before
    public void start() throws Exception {
        // each test is a new run of the app: no printer ports from the one before
        ReflectionHelpers.setStaticField(PrinterManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(app.bluetooth2.PrinterManager.class, "instance", null);
        host = Host.startWith(PrinterCapPlugin.class);
        host.run("printer bt " + MAC + " GP-58");
    }

    private void grantBluetooth() {
        shadowOf(host.app()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Posts a call as the page does, without waiting for its reply (it shows in the output). */
    private void send(String callbackId, String method, String options) throws Exception {
        WebView webView = find(host.front().getWindow().getDecorView());
        Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        String message = new JSONObject().put("callbackId", callbackId).put("pluginId", "Printer")
                .put("methodName", method).put("options", new JSONObject(options)).toString();
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message);
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(String.join("\n", host.run(line))).append('\n');
        }
        return out.toString();
    }

    @Test
    public void scannerReturnsThePickedPrinterWithTheServersRemark() throws Exception {
        host.run("server");
        ApiClient.setBaseUrl(host.backend().url());
        host.run("printer remark " + MAC + " 前台");
        send("s1", "scan", "{\"type\":\"CLASSIC_BLUETOOTH\"}");
        String out = run("wait 500", "allow", "open", "wait 1000");
        assertTrue(out, out.contains("open: BluetoothScannerActivity"));
        assertFalse(out, out.contains("#s1"));
        out = run("tap device_item", "wait 2000");
        assertTrue(out, out.contains("<- Printer.scan #s1 ok"));
        JSONObject picked = new JSONObject(out.substring(out.indexOf("#s1 ok ") + 7).split("\n")[0]);
        assertEquals(MAC, picked.getString("mac"));
        assertEquals("GP-58", picked.getString("name"));
        assertEquals("前台", picked.getString("remark"));
        assertEquals("GP-58", picked.getString("model"));
        assertEquals(0, picked.getInt("command"));
    }

    @Test
    public void printsTextAndImageThenDisconnectsAfterTheKeepAlive() throws Exception {
        grantBluetooth();
        assertTrue(host.call("Printer", "connect", CLASSIC + "}").optBoolean("success"));
        host.call("Printer", "print", CLASSIC + ",\"content\":\"打印\\n\",\"covertGBK\":true,\"keepAlive\":-1}");
        assertEquals("printed: bt 1B 40 B4 F2 D3 A1 0A", host.run("printed").get(1));

        host.call("Printer", "print", CLASSIC + ",\"command\":\"IMAGE\",\"content\":\"" + HALF_BLACK_PNG + "\",\"keepAlive\":1000}");
        String image = host.run("printed").get(1);
        // GS v 0 with 72 bytes a row and 71 rows, the first 285 of 570 dots black, then ESC d 20
        assertTrue(image, image.startsWith("printed: bt 1D 76 30 00 48 00 47 00 FF"));
        assertTrue(image, image.contains(" FF F8 00 "));
        assertTrue(image, image.endsWith(" 1B 64 14"));
        assertEquals(8 + 72 * 71 + 3, image.substring("printed: bt ".length()).split(" ").length);
        assertFalse(run("wait 300").contains("bt disconnected"));
        assertTrue(run("wait 500").contains("printer: bt disconnected"));
    }

    @Test
    public void printsToABlePrinterInTheJobsLanguage() throws Exception {
        grantBluetooth();
        host.run("printer ble 00:11:22:AA:BB:DD BLE-58");
        String ble = "{\"type\":\"LOWER_BLUETOOTH\",\"mac\":\"00:11:22:AA:BB:DD\"";
        // without a language the port asks the printer with the status queries, which are emptied
        assertEquals("errors.PrinterException: 连接失败，请重启打印机",
                host.call("Printer", "connect", ble + "}").getJSONObject("error").getString("message"));
        host.call("Printer", "print", ble + ",\"command\":\"ESC\",\"content\":\"BLE printer, more than 20 bytes\\n\"}");
        assertEquals("printed: ble 1B 40 42 4C 45 20 70 72 69 6E 74 65 72 2C 20 6D 6F 72 65 20"
                        + " 74 68 61 6E 20 32 30 20 62 79 74 65 73 0A",
                host.run("printed").get(1));
    }

    @Test
    public void aBusyPortRefusesASecondPrint() throws Exception {
        grantBluetooth();
        send("p1", "print", CLASSIC + ",\"content\":\"first\"}");
        send("p2", "print", CLASSIC + ",\"content\":\"second\"}");
        String out = run("wait 2000", "printed");
        assertTrue(out, out.contains("#p1 ok") && out.contains("#p2 ok"));
        assertTrue(out, out.contains("printed: bt 1B 40 66 69 72 73 74\n"));
    }

    @Test
    public void disconnectClosesThePort() throws Exception {
        grantBluetooth();
        host.call("Printer", "connect", CLASSIC + "}");
        String out = run("call Printer.disconnect {\"type\":\"CLASSIC_BLUETOOTH\"}");
        assertTrue(out, out.contains("ok {}") && out.contains("printer: bt disconnected"));
    }

    @Test
    public void rejectsWhatItCannotPrint() throws Exception {
        assertEquals("请传入正确的打印机类型", host.call("Printer", "print", "{\"type\":\"FAX\",\"content\":\"x\"}").getJSONObject("error").getString("message"));
        assertEquals("请传入打印内容", host.call("Printer", "print", CLASSIC + "}").getJSONObject("error").getString("message"));

        send("c1", "connect", CLASSIC + "}");
        String out = run("wait 500", "deny");
        assertTrue(out, out.contains("#c1 error {\"message\":\"errors.PrinterException: 请打开蓝牙权限\"}"));

        grantBluetooth();
        host.run("printer bluetooth off");
        send("c2", "connect", CLASSIC + "}");
        out = run("wait 500", "printer enable deny");
        assertTrue(out, out.contains("started: android.bluetooth.adapter.action.REQUEST_ENABLE"));
        assertTrue(out, out.contains("#c2 error {\"message\":\"errors.PrinterException: 请打开手机蓝牙\"}"));
    }

    @Test
    public void reportsAndOpensTheLocationService() throws Exception {
        assertEquals("{\"providerEnabled\":true}", host.call("Printer", "getLocationService", "{}").getString("data"));
        send("l1", "openLocationService", "{}");
        String out = run("wait 100");
        assertTrue(out, out.contains("started: android.settings.LOCATION_SOURCE_SETTINGS"));
        assertFalse(out, out.contains("#l1"));
    }
}
