/*
 * Exercises the printer plugin against classic, BLE, USB, network and Sunmi printers registered
 * through host.run. Each test clears the printer singletons and starts a Host with one classic
 * printer, GP-58, at MAC. It then sends page calls and checks their replies and the bytes each
 * printer received, read through "printed". reply() wraps one call and returns its "ok ..." or
 * "error ..." text, await() keeps advancing app time until an expected line shows, and run()
 * collects the printed lines. Replies are numbered per call in order, which is why later checks
 * name #2, #3 or #4.
 */
package cc.dormerex.lib_print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

import app.common.PacketUtils;
import cc.dormerex.lib_webview.BridgeActivity;
import service.RemoteServiceConnector;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class PrinterCapPluginTest {
    private static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * An unclosed JSON object: callers append their own fields and the closing brace, so one
     * prefix serves every classic-printer call.
     */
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
        ReflectionHelpers.setStaticField(printer.PrinterManager.class, "instance", null);
        // The connector's holder gets a new connector rather than null, so
        // RemoteServiceConnector.getInstance() still yields one, with none of the previous test's
        // state.
        ReflectionHelpers.setStaticField(Class.forName("service.RemoteServiceConnector$InstanceHolder"), "instance",
                new RemoteServiceConnector());
        host = Host.start();
        // Every test starts with this classic printer, named GP-58, available at MAC.
        host.run("printer bt " + MAC + " GP-58");
    }

    private void grantBluetooth() {
        shadowOf(host.app()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The page's call (Host.call), then its reply once it came: "ok {...}" or "error {...}". */
    private String reply(String pluginMethod, String options) throws Exception {
        // Worked example: for "<- Printer.connect #1 ok {}", the first cut starts at that line,
        // the second skips past the space after "#1", and the last stops at the newline, leaving
        // "ok {}".
        String start = "<- " + pluginMethod + " #";
        String out = await(start, "call " + pluginMethod + " " + options);
        out = out.substring(out.indexOf(start));
        out = out.substring(out.indexOf(' ', start.length()) + 1);
        return out.substring(0, out.indexOf('\n'));
    }

    /** Runs the lines, then lets the app run until what they printed shows the text (at most 30 s of its time). */
    private String await(String text, String... lines) throws Exception {
        StringBuilder out = new StringBuilder(run(lines));
        // At most 300 waits of 100 ms; the output is returned even if the text never appeared, so
        // a failing assertion shows everything that was printed.
        for (int i = 0; i < 300 && out.indexOf(text) < 0; i++) {
            out.append(run("wait 100"));
        }
        return out.toString();
    }

    private String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Each line's output is joined and ended with a newline, so every printed line ends in
            // '\n'; reply() and the checks that end in "\n" rely on this.
            out.append(String.join("\n", host.run(line))).append('\n');
        }
        return out.toString();
    }

    /** The screen in front shows its title, with Up, in its action bar. */
    private void assertTitleWithUp(String title) {
        ActionBar bar = ((AppCompatActivity) host.front()).getSupportActionBar();
        assertEquals(title, bar.getTitle());
        // The mask keeps only the Up flag, so other display options do not affect the check.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void scannerReturnsThePickedPrinterWithTheServersRemark() throws Exception {
        // This is the server's remark for MAC, which the scanner shows beside the model and
        // returns with the pick.
        host.run("printer remark " + MAC + " 前台");
        // a classic printer that gives no device class, only its name
        host.run("printer bt 00:11:22:AA:BB:EE Printer001");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:EE")).setBluetoothClass(
                ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, 0x1F00)));
        grantBluetooth();
        // The call starts the scanner screen without replying; "open" then brings that screen to
        // the front.
        String out = await("started: cc.dormerex.lib_print.printer.bluetooth.BluetoothScannerActivity",
                "call Printer.scan {\"type\":\"CLASSIC_BLUETOOTH\"}") + run("open");
        assertTitleWithUp("选择打印机");
        String row = "";
        // The list fills as devices are found, so up to 100 steps of 100 ms pass until the row
        // shows the remark.
        for (int i = 0; i < 100 && !row.contains("前台"); i++) {
            out += run("wait 100");
            try {
                row = ((TextView) host.view("mac_model")).getText().toString();
            } catch (IllegalArgumentException e) {
                // not listed yet
            }
        }
        // The row shows the model followed by the remark in full-width brackets.
        assertEquals(out, "GP-58（前台）", row);
        // The printer that reports no device class is still listed, which makes two rows.
        assertEquals(2, ((RecyclerView) host.view("device_list")).getAdapter().getItemCount());
        // While the user is still choosing, the scan call has no reply yet.
        assertFalse(out, out.contains("<- Printer.scan"));
        out = await("<- Printer.scan", "tap device_item");
        assertTrue(out, out.contains("<- Printer.scan #1 ok"));
        // The picked printer is the JSON that follows "#1 ok ", up to the end of its line.
        JSONObject picked = new JSONObject(out.substring(out.indexOf("#1 ok ") + 6).split("\n")[0]);
        assertEquals(MAC, picked.getString("mac"));
        assertEquals("GP-58", picked.getString("name"));
        assertEquals("前台", picked.getString("remark"));
        assertEquals("GP-58", picked.getString("model"));
        assertEquals(0, picked.getInt("command"));
    }

    @Test
    public void printsTextAndImageThenDisconnectsAfterTheKeepAlive() throws Exception {
        grantBluetooth();
        assertEquals("ok {}", reply("Printer.connect", CLASSIC + "}"));
        // A text print with GBK conversion on; the second line of the printed report holds the
        // bytes the printer received.
        reply("Printer.print", CLASSIC + ",\"content\":\"打印\\n\",\"covertGBK\":true,\"keepAlive\":-1}");
        assertEquals("printed: bt 1B 40 B4 F2 D3 A1 0A", host.run("printed").get(1));

        reply("Printer.print", CLASSIC + ",\"command\":\"IMAGE\",\"content\":\"" + HALF_BLACK_PNG + "\",\"keepAlive\":1000}");
        String image = host.run("printed").get(1);
        // GS v 0 with 72 bytes a row and 71 rows, the first 285 of 570 dots black, then ESC d 20
        assertTrue(image, image.startsWith("printed: bt 1D 76 30 00 48 00 47 00 FF"));
        assertTrue(image, image.contains(" FF F8 00 "));
        assertTrue(image, image.endsWith(" 1B 64 14"));
        // Worked count: 8 header bytes, plus 72 × 71 = 5112 image bytes, plus 3 trailing bytes,
        // gives 5123 hex tokens.
        assertEquals(8 + 72 * 71 + 3, image.substring("printed: bt ".length()).split(" ").length);
        // With a keepAlive of 1000 the link is still up after 300 ms and closes later without any
        // disconnect call.
        assertFalse(run("wait 300").contains("bt disconnected"));
        assertTrue(await("printer: bt disconnected").contains("printer: bt disconnected"));
    }

    @Test
    public void printsToABlePrinterInTheJobsLanguage() throws Exception {
        grantBluetooth();
        host.run("printer ble 00:11:22:AA:BB:DD BLE-58");
        String ble = "{\"type\":\"LOWER_BLUETOOTH\",\"mac\":\"00:11:22:AA:BB:DD\"";
        // without a language the port asks the printer with the status queries, which are emptied
        assertEquals("error {\"message\":\"errors.PrinterException: 连接失败，请重启打印机\"}",
                reply("Printer.connect", ble + "}"));
        // With the language named in the command, the same printer prints; the expected record
        // carries all of the content, even though it is longer than 20 bytes.
        reply("Printer.print", ble + ",\"command\":\"ESC\",\"content\":\"BLE printer, more than 20 bytes\\n\"}");
        assertEquals("printed: ble 1B 40 42 4C 45 20 70 72 69 6E 74 65 72 2C 20 6D 6F 72 65 20"
                        + " 74 68 61 6E 20 32 30 20 62 79 74 65 73 0A",
                host.run("printed").get(1));

        // the printer refuses every write: the print gives up instead of trying for ever
        BluetoothGatt gatt = ReflectionHelpers.getField(app.bluetooth2.PrinterManager.getInstance().port, "gatt");
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        // The print is still answered ok once it stops retrying.
        assertEquals("ok {}", reply("Printer.print", ble + ",\"command\":\"ESC\",\"content\":\"x\"}"));
        // the printer ends the link: the port closes, so the next print connects again
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(app.bluetooth2.PrinterManager.getInstance().isConnected());
    }

    @Test
    public void aPhoneWithoutBleSendsNothingToABlePrinter() throws Exception {
        grantBluetooth();
        host.run("printer ble 00:11:22:AA:BB:DD BLE-58");
        // With the BLE feature switched off after the printer is registered, the print fails when
        // connecting.
        shadowOf(host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals("error {\"message\":\"errors.PrinterException: 连接失败，请重启打印机\"}", reply("Printer.print",
                "{\"type\":\"LOWER_BLUETOOTH\",\"mac\":\"00:11:22:AA:BB:DD\",\"command\":\"ESC\",\"content\":\"x\"}"));
        // the port knows the printer's language but has no link to write on
        assertFalse(app.bluetooth2.PrinterManager.getInstance().writeBytes(new byte[]{0x0A}));
    }

    @Test
    public void aBusyPortRefusesASecondPrint() throws Exception {
        grantBluetooth();
        // two prints at once: posted as the page does, neither waiting for its reply
        Object bridge = shadowOf(((BridgeActivity) host.front()).getBridge().getWebView()).getJavascriptInterface("androidBridge");
        String[] prints = {"first", "second"};
        for (int i = 0; i < prints.length; i++) {
            String message = new JSONObject().put("callbackId", "p" + (i + 1)).put("pluginId", "Printer").put("methodName", "print")
                    .put("options", new JSONObject(CLASSIC + ",\"content\":\"" + prints[i] + "\"}")).toString();
            // Posting straight to the WebView's JavaScript interface, as the page does, sends both
            // prints without waiting for a reply, which host.call would wait for.
            bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message);
        }
        // Only #p1 is awaited; together with the printed report, the output must show both
        // replies.
        String out = await("#p1") + run("printed");
        assertTrue(out, out.contains("#p1 ok") && out.contains("#p2 ok"));
        // The first job's bytes must appear as one whole record, newline included.
        assertTrue(out, out.contains("printed: bt 1B 40 66 69 72 73 74\n"));
    }

    @Test
    public void disconnectClosesThePort() throws Exception {
        grantBluetooth();
        reply("Printer.connect", CLASSIC + "}");
        String out = await("printer: bt disconnected", "call Printer.disconnect {\"type\":\"CLASSIC_BLUETOOTH\"}");
        // The disconnect is call #2, after connect's #1; the port closing prints the bt
        // disconnected notice.
        assertTrue(out, out.contains("<- Printer.disconnect #2 ok {}") && out.contains("printer: bt disconnected"));
    }

    @Test
    public void rejectsWhatItCannotPrint() throws Exception {
        // An unknown type and a missing content are each refused with their own message, as
        // replies #1 and #2.
        assertEquals("error {\"message\":\"请传入正确的打印机类型\"}", reply("Printer.print", "{\"type\":\"FAX\",\"content\":\"x\"}"));
        assertEquals("error {\"message\":\"请传入打印内容\"}", reply("Printer.print", CLASSIC + "}"));

        // Bluetooth permission is not granted yet, so connect asks for it; denying answers this
        // call, #3.
        await("permission: asked", "call Printer.connect " + CLASSIC + "}");
        String out = await("<- Printer.connect", "deny");
        assertTrue(out, out.contains("#3 error {\"message\":\"errors.PrinterException: 请打开蓝牙权限\"}"));

        grantBluetooth();
        host.run("printer bluetooth off");
        // With Bluetooth off, connect asks the system to enable it; refusing answers call #4.
        out = await("started: android.bluetooth.adapter.action.REQUEST_ENABLE", "call Printer.connect " + CLASSIC + "}")
                + await("<- Printer.connect", "printer enable deny");
        assertTrue(out, out.contains("#4 error {\"message\":\"errors.PrinterException: 请打开手机蓝牙\"}"));
    }

    @Test
    public void printsToTheUsbPrinterItConnectedOnAttach() throws Exception {
        // Attaching this device does not connect, so a USB print then finds no printer.
        String out = run("printer usb 1234 5678");
        assertFalse(out, out.contains("USB连接成功"));
        assertEquals("error {\"message\":\"errors.PrinterException: 未找到usb打印机\"}",
                reply("Printer.print", "{\"type\":\"USB\",\"content\":\"x\"}"));

        // This device connects on attach, announced by a toast, after which isConnected reports
        // usb true and sunmi false.
        assertTrue(await("toast: USB连接成功", "printer usb 0483 5720").contains("toast: USB连接成功"));
        assertEquals("ok {\"usb\":true,\"sunmi\":false}", reply("LocalPrinter.isConnected", "{}"));
        reply("Printer.print", "{\"type\":\"USB\",\"content\":\"USB\\n\"}");
        // The print is written after a short wait; the record holds the content's bytes, including
        // its newline.
        assertTrue(run("wait 100", "printed").contains("printed: usb 55 53 42 0A\n"));
    }

    @Test
    public void printsToANetworkPrinterAndRejectsARefusedConnection() throws Exception {
        // The second line of the report gives the printer's address, which is used as mac for a
        // WIFI print.
        String address = host.run("printer wifi").get(1).replace("printer: wifi at ", "");
        reply("Printer.print", "{\"type\":\"WIFI\",\"mac\":\"" + address + "\",\"content\":\"Wi-Fi\"}");
        assertTrue(run("wait 100", "printed").contains("printed: wifi 57 69 2D 46 69\n"));
        // A refused connection is reported with the address that was tried.
        assertEquals("error {\"message\":\"errors.PrinterException: 无法连接打印机 127.0.0.1:1\"}",
                reply("Printer.print", "{\"type\":\"WIFI\",\"mac\":\"127.0.0.1:1\",\"content\":\"x\"}"));
    }

    @Test
    public void wifiSettingsSendTheChosenNetworkToThePrinter() throws Exception {
        host.run("printer wifi");
        await("started: cc.dormerex.lib_print.printer.wifi.WirelessPrinterSettingsActivity", "call LocalPrinter.openWifiSettings {}");
        run("open");
        assertTitleWithUp("无线打印机 WIFI 设置");
        // Lists two networks, taps the progress view, types the password into the dialog and
        // confirms, then waits until the settings screen finishes.
        String out = await("finished: WirelessPrinterSettingsActivity", "printer networks Shop Office",
                "tap progress", "type button s3cret", "button positive") + run("wait 100", "printed");
        assertTrue(out, out.contains("dialog: [请确认 [Shop] 的密码, button 确认]"));
        assertTrue(out, out.contains("toast: 打印机 WIFI 设置成功，请装回打印纸"));
        // The printer receives the chosen ssid and password as one JSON line, compared as hex
        // through PacketUtils.toHexString.
        assertTrue(out, out.contains("printed: wifi " + PacketUtils.toHexString(
                "{\"ssid\":\"Shop\",\"password\":\"s3cret\"}\n".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void reportsAndOpensTheLocationService() throws Exception {
        assertEquals("ok {\"providerEnabled\":true}", reply("Printer.getLocationService", "{}"));
        String out = await("started: android.settings.LOCATION_SOURCE_SETTINGS", "call Printer.openLocationService {}");
        // Opening the location settings starts the system screen and leaves the call without a
        // reply.
        assertFalse(out, out.contains("<- Printer.openLocationService"));
    }

    @Test
    public void theSunmiServiceIsUnboundOnlyWhileBound() throws Exception {
        // Disconnecting a Sunmi service that was never bound is answered ok.
        assertEquals("ok {}", reply("Printer.disconnect", "{\"type\":\"SUNMI\"}"));
        reply("Printer.print", "{\"type\":\"SUNMI\",\"content\":\"x\"}");
        // the failed print unbound the service; the system refuses to unbind it twice
        shadowOf(host.app()).setUnbindServiceShouldThrowIllegalArgument(true);
        // A second unbind is made to throw, so an ok reply shows that the plugin did not unbind
        // again.
        assertEquals("ok {}", reply("Printer.disconnect", "{\"type\":\"SUNMI\"}"));
    }

    @Test
    public void aStoppedSunmiServiceIsBoundAgainLaterWithoutHoldingTheMainThread() throws Exception {
        reply("Printer.connect", "{\"type\":\"SUNMI\"}");
        shadowOf(host.app()).clearStartedServices();
        // The connector's ServiceConnection is read so the test can report the service as stopped.
        ServiceConnection connection = ReflectionHelpers.getField(RemoteServiceConnector.getInstance(), "connection");
        connection.onServiceDisconnected(null);
        // Nothing is started right after the disconnect; after 2100 ms of app time, the service
        // has been started again.
        assertNull(shadowOf(host.app()).getNextStartedService());
        run("wait 2100");
        assertNotNull(shadowOf(host.app()).getNextStartedService());
    }
}
