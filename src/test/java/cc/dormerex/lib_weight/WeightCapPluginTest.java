/*
 * Drives the Weight plugin through a scripted Host with simulated Bluetooth scales and a serial
 * port, and checks replies and events from the lines the Host prints. Every printed line is kept
 * in output; call records the mark where a call began, after waits from that mark for a given text
 * before running the next step, and reply and events search all output. BluetoothScaleManager is a
 * singleton shared across tests, so tearDown disconnects it and clears its handlers. The frame
 * test uses the manager directly, without the page.
 */
package cc.dormerex.lib_weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bluetooth.BluetoothScaleManager;
import model.DeviceInfo;
import start.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeightCapPluginTest {
    private static final String MAC = "00:11:22:33:44:55";
    private Host host;
    /**
     * Every line printed in the test, in order, so later searches see earlier replies and events
     * as well.
     */
    private final List<String> output = new ArrayList<>();
    /**
     * Index into output where the current step began, so after only waits for text printed since
     * then.
     */
    private int mark;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() throws Exception {
        BluetoothScaleManager.getInstance().disconnect();
        // The manager outlives each test's app: the handlers of its screens and plugins go.
        Field handlers = BluetoothScaleManager.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        ((List<?>) handlers.get(BluetoothScaleManager.getInstance())).clear();
    }

    private List<String> run(String line) throws Exception {
        List<String> printed = host.run(line);
        output.addAll(printed);
        return printed;
    }

    /** The page calls the method (Host.call: until the reply or the app asks); returns its reply's start. */
    private String call(String method, String options) throws Exception {
        mark = output.size();
        // The second printed line is the request as sent; the line at index 0 is not used.
        String sent = run("call Weight." + method + " " + options).get(1);
        // Drops the sent line's first three characters and cuts after the space that follows the
        // call number, giving "<- " plus method and number, which is how that call's reply line
        // starts.
        return "<- " + sent.substring(3, sent.indexOf(' ', sent.indexOf('#')) + 1);
    }

    /** The first line printed from index from on that contains text, waiting up to 10 s for it. */
    private String until(int from, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Math.min keeps the sublist valid if from is past the end of output.
            for (String line : output.subList(Math.min(from, output.size()), output.size())) {
                if (line.contains(text)) {
                    return line;
                }
            }
            // Each miss runs another wait step, and the lines it prints are searched on the next
            // round.
            run("wait 100");
        }
        // Callers do not check for null; a missing line surfaces as a NullPointerException or a
        // failed assertion.
        return null;
    }

    /** Once what the app printed since the last step shows awaited, runs line. */
    private List<String> after(String awaited, String line) throws Exception {
        // The result of until is ignored, so if the text never comes the line still runs after the
        // timeout.
        until(mark, awaited);
        // Moving the mark here means the next after call waits only for text printed by this step
        // or later.
        mark = output.size();
        return run(line);
    }

    private String reply(String start) throws Exception {
        return until(0, start);
    }

    private String events(String event) {
        StringBuilder events = new StringBuilder();
        for (String line : output) {
            // Keeps only the JSON part of each event line, one per line, in the order printed, so
            // sequences can be compared exactly.
            if (line.startsWith("<- event Weight." + event)) {
                events.append(line.substring(line.indexOf('{'))).append('\n');
            }
        }
        return events.toString();
    }

    @Test
    public void pickAScaleOnTheScanScreenAndSaveItsRemark() throws Exception {
        run("listen Weight onStatusChange");
        run("scale bluetooth on");
        // Registers a simulated scale with this MAC and name that sends the given frame; the
        // escaped \r\n is passed to the Host script as text.
        run("scale bt " + MAC + " Scale-1 +0012.345kg\\r\\n");

        String scan = call("scan", "{}");
        // The scan first asks for Bluetooth permission; the scan screen can be opened only after
        // it is allowed.
        after("permission: asked", "allow");
        assertTrue(output.toString(), after("BluetoothScanActivity", "open").contains("open: BluetoothScanActivity"));
        assertTrue(output.toString(), output.contains("scale: found " + MAC));
        assertEquals("Scale-1", ((TextView) host.view("nameText")).getText().toString());

        run("tap editButton");
        run("type remarkInput 一号秤");
        // The remark is saved asynchronously, so the wait gives it time before the text is
        // checked.
        run("button positive");
        run("wait 500");
        assertEquals("一号秤", ((TextView) host.view("remarkText")).getText().toString());

        // Tapping the scale's row picks it, which resolves the scan with its MAC and remark and
        // reports status 2 to listeners.
        run("tap contentArea");
        assertTrue(reply(scan), reply(scan).contains("\"remark\":\"一号秤\""));
        assertTrue(reply(scan).contains("\"mac\":\"" + MAC + "\""));
        assertTrue(events("onStatusChange"), events("onStatusChange").contains("\"status\":2"));

        // The next scan asks the server again: the remark saved is shown beside the scale.
        run("call Weight.disconnect {}");
        // After disconnect a new scan opens the screen again, and the remark arrives from the
        // server some time after the screen opens.
        call("scan", "{}");
        after("BluetoothScanActivity", "open");
        // Polls up to 50 waits of 100 until the remark field has text.
        for (int i = 0; i < 50 && ((TextView) host.view("remarkText")).length() == 0; i++) {
            run("wait 100");
        }
        assertEquals("一号秤", ((TextView) host.view("remarkText")).getText().toString());
    }

    @Test
    public void connectReadsTheWeightAndSendsItsEvents() throws Exception {
        run("listen Weight onWeightChange");
        run("listen Weight onStatusChange");
        run("scale bluetooth on");
        run("scale bt " + MAC + " Scale-1 +0012.345kg\\r\\n");

        String connect = call("connect", "{\"mac\":\"" + MAC + "\",\"name\":\"Scale-1\"}");
        after("permission: asked", "allow");
        // connect resolves with value true once the scale is reached; weight events follow later,
        // so the test waits for the first one.
        assertTrue(reply(connect), reply(connect).contains("ok {\"value\":true}"));
        until(0, "<- event Weight.onWeightChange");
        assertTrue(host.call("Weight", "getWeight", "{}").toString().contains("\"gross\":12.345,\"tare\":0,\"net\":12.345,\"unit\":\"kg\""));
        assertTrue(host.call("Weight", "isConnected", "{}").toString().contains("\"value\":true"));
        assertTrue(events("onWeightChange").contains("\"net\":12.345"));

        run("call Weight.disconnect {}");
        assertTrue(host.call("Weight", "isConnected", "{}").toString().contains("\"value\":false"));
        // The full status sequence is exact: 1 on connect, then 2 with MAC and name, then 0 on
        // disconnect.
        assertEquals("{\"status\":1,\"type\":0}\n"
                + "{\"status\":2,\"type\":0,\"mac\":\"" + MAC + "\",\"name\":\"Scale-1\"}\n"
                + "{\"status\":0,\"type\":0}\n", events("onStatusChange"));
        // Once disconnected, getWeight rejects with a connection error instead of returning the
        // last weight.
        assertTrue(host.call("Weight", "getWeight", "{}").toString().contains("设备连接异常"));
    }

    @Test
    public void permissionDeniedAndBluetoothLeftOffAreRejected() throws Exception {
        // Without permission the connect call asks for it first; denying it rejects the call.
        String denied = call("connect", "{\"mac\":\"" + MAC + "\"}");
        after("permission: asked", "deny");
        assertTrue(reply(denied), reply(denied).contains("请打开蓝牙权限"));

        // Allowed in the system settings, Bluetooth still off: the user declines to switch it on.
        shadowOf(host.app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        String off = call("connect", "{\"mac\":\"" + MAC + "\"}");
        // With permission granted but Bluetooth off, the app asks to enable it; refusing rejects
        // the call.
        after("REQUEST_ENABLE", "scale bluetooth refuse");
        assertTrue(reply(off), reply(off).contains("请打开手机蓝牙"));
    }

    @Test
    public void theFrameFormatsOfBluetoothScalesAreTold() throws Exception {
        run("scale bluetooth on");
        // Each frame pairs the scale's raw output with the weight JSON expected from it: G, T and
        // N lines, a negative gross, a compact frame that has no unit key, and a unit given in its
        // own characters.
        String[][] frames = {
                {"G 1.000 kg\\r\\nT 0.200 kg\\r\\nN 0.800 kg\\r\\n", "{\"gross\":1,\"tare\":0.2,\"net\":0.8,\"unit\":\"kg\"}"},
                {"G -1.000 kg\\r\\nT 0.200 kg\\r\\nN -1.200 kg\\r\\n", "{\"gross\":-1,\"tare\":0.2,\"net\":-1.2,\"unit\":\"kg\"}"},
                {"=05.21-", "{\"gross\":-12.5,\"tare\":0,\"net\":-12.5}"},
                {"12.5斤\\n", "{\"gross\":12.5,\"tare\":0,\"net\":12.5,\"unit\":\"斤\"}"},
        };
        BluetoothScaleManager manager = BluetoothScaleManager.getInstance();
        for (int i = 0; i < frames.length; i++) {
            // Each frame gets its own MAC, so every connect reaches a fresh simulated scale.
            String mac = "00:11:22:33:44:0" + i;
            run("scale bt " + mac + " Scale " + frames[i][0]);
            // connect emits true once the scale is connected; checkDataValid must then report a
            // usable reading before the weight is compared.
            assertTrue(manager.connect(new DeviceInfo(mac, "Scale", "")).blockingFirst());
            assertTrue(frames[i][0], manager.checkDataValid());
            assertEquals(frames[i][1], manager.getLastWeight().toJsObject().toString());
            manager.disconnect();
        }
    }

    @Test
    public void aZqebBalanceIsReadFromTheSerialPortSetOnItsScreen() throws Exception {
        // A temporary file stands in for the serial port device; the scale script writes the frame
        // into it.
        File file = File.createTempFile("ttyS", "");
        file.deleteOnExit();
        String port = file.getPath();
        run("scale zqeb " + port + " +0001.500kg\\r\\n");
        // type 1 selects the serial balance, and mac carries the port path rather than a Bluetooth
        // address.
        assertEquals("{\"value\":true}", host.call("Weight", "connect", "{\"type\":1,\"mac\":\"" + port + "\"}").getString("data"));
        assertTrue(host.call("Weight", "getWeight", "{\"type\":1}").toString().contains("\"net\":1.5,\"unit\":\"kg\""));
        run("scale zqeb " + port + " +0002.250kg\\r\\n");
        // Writing a new frame to the same port changes the next reading, so readings follow the
        // port's content.
        assertTrue(host.call("Weight", "getWeight", "{\"type\":1}").toString().contains("\"net\":2.25,"));

        // The port screen starts from the port in use; confirming it hands it back to the page.
        String scan = call("scan", "{\"type\":1}");
        after("ZqebBalanceActivity", "open");
        run("tap stableWeightNoticeTextView");
        run("button positive");
        // The reply's JSON starts after " ok "; its mac must be the port already in use, carried
        // over by the screen.
        assertEquals(port, new JSONObject(reply(scan).substring(reply(scan).indexOf(" ok ") + 4)).getString("mac"));

        run("call Weight.disconnect {\"type\":1}");
        assertEquals("{\"value\":false}", host.call("Weight", "isConnected", "{\"type\":1}").getString("data"));
    }
}
