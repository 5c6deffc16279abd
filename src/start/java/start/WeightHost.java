/*
 * Simulates weighing hardware for scripted runs: Bluetooth scales that the app discovers and reads
 * over a serial-port socket, the phone's Bluetooth switch with its enable request, and ZQEB
 * balances fed through a file. run parses the `scale` lines and keeps the scales in range in a
 * map. A main-thread polling loop announces those scales whenever discovery starts, and one
 * background thread writes the connected scale's frame into the app's socket. State belongs to one
 * app instance: a new app from the host clears the scales and starts a fresh poll, and the old
 * poll stops itself.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import app.bluetooth.BluetoothScaleManager;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Weighing's script lines: the scales and the phone's Bluetooth.
 * <pre>
 * scale bt &lt;mac&gt; &lt;name&gt; &lt;frame&gt;  a Bluetooth scale in range: found while the phone discovers;
 *                                once connected it sends frame (\r and \n written so) every
 *                                100 ms over its serial-port socket
 * scale bluetooth on|off         switches the phone's Bluetooth; "on" also accepts the app's
 *                                request to switch it on
 * scale bluetooth refuse         the user declines the app's request to switch Bluetooth on
 * scale zqeb &lt;port&gt; &lt;frame&gt;     a ZQEB balance: the phone is one of the Android 11 devices
 *                                the app drives it on, and the file &lt;port&gt; (its serial port)
 *                                gets frame
 * </pre>
 */
public class WeightHost implements Host.Commands {
    /**
     * Frames become bytes in this charset, both for the socket and for the ZQEB port file.
     */
    private static final Charset GBK = Charset.forName("GBK");
    /** Scales in range: upper-case mac -> {name, frame}. */
    private final Map<String, String[]> scales = new ConcurrentHashMap<>();
    /**
     * The app instance that the current poll and scales belong to; it is compared by identity to
     * notice a new app.
     */
    private Application app;
    /**
     * The single socket-writing thread, started by the first scale and never replaced.
     */
    private Thread feeder;
    /**
     * Whether discovery was running at the last poll, so scales are announced only when discovery
     * switches from off to on.
     */
    private boolean discovering;

    @Override
    public boolean run(Host host, String word, String rest) throws Exception {
        if (!word.equals("scale")) {
            return false;
        }
        // A different app object means the host started a new one, so its scales and discovery
        // state begin empty and a new poll starts for it.
        if (host.app() != app) {
            app = host.app();
            scales.clear();
            discovering = false;
            watchDiscovery(new Handler(Looper.getMainLooper()));
        }
        // Splitting into at most four parts keeps a frame that contains spaces whole in the last
        // part.
        String[] args = rest.split("\\s+", 4);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        switch (args[0]) {
            case "bt":
                // Keys are upper-cased so that found and the feeder, which matches the connected
                // device's address, use one form of the mac. A missing frame is stored as empty.
                scales.put(args[1].toUpperCase(), new String[]{args[2], unescape(args.length > 3 ? args[3] : "")});
                // A scale added while discovery is already running is announced at once, because
                // the poll announces only when discovery starts.
                if (adapter.isDiscovering()) {
                    found(args[1].toUpperCase());
                }
                startFeeder();
                return true;
            case "bluetooth":
                // "on" and "off" set the adapter's state; "refuse" leaves it as it is.
                if (!args[1].equals("refuse")) {
                    shadowOf(adapter).setEnabled(args[1].equals("on"));
                }
                // "on" answers the app's pending request with RESULT_OK (-1) and "refuse" with
                // RESULT_CANCELED (0); "off" answers nothing.
                if (!args[1].equals("off")) {
                    answerEnableRequest(host.front(), args[1].equals("on") ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                }
                return true;
            case "zqeb":
                // The line is split again into three parts: the word, the port path, and the frame
                // with any spaces.
                String[] portFrame = rest.split("\\s+", 3);
                // Setting SDK_INT to R (Android 11) makes the phone one of the devices the app
                // drives the balance on.
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
                // Appending keeps earlier frames in the port file, and the file is created on
                // first use.
                Files.write(Paths.get(portFrame[1]), unescape(portFrame.length > 2 ? portFrame[2] : "").getBytes(GBK),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return true;
            default:
                return false;
        }
    }

    /**
     * Turns the written escapes into control characters, so "12.5\r\n" typed in a script becomes
     * 12.5 followed by a carriage return and a line feed.
     */
    private static String unescape(String frame) {
        return frame.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
    }

    private static void answerEnableRequest(Activity caller, int resultCode) {
        try {
            // The result goes to the front activity as the answer to an ACTION_REQUEST_ENABLE
            // intent it started. The printed code is -1 for "on" and 0 for "refuse".
            shadowOf(caller).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), resultCode, null);
            Page.print("scale: Bluetooth request answered " + resultCode);
        } catch (NullPointerException e) {
            // the app did not ask to switch Bluetooth on
        }
    }

    /** While the phone discovers, the scales in range are found once each time discovery starts. */
    private void watchDiscovery(Handler main) {
        // The app is captured so that a poll left over from an earlier app sees the field change
        // and stops rescheduling itself.
        Application watched = app;
        main.postDelayed(() -> {
            if (watched != app) {
                return;
            }
            boolean now = BluetoothAdapter.getDefaultAdapter().isDiscovering();
            // Only the off-to-on change announces, so each discovery run finds every scale once
            // instead of every 100 ms.
            if (now && !discovering) {
                for (String mac : scales.keySet()) {
                    found(mac);
                }
            }
            discovering = now;
            // The poll posts itself again, looping every 100 ms on the main looper while the app
            // stays the same.
            watchDiscovery(main);
        }, 100);
    }

    private void found(String mac) {
        // Both callers take the mac from the keys of scales, so its stored name is there to read.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(scales.get(mac)[0]);
        // The device travels in EXTRA_DEVICE of an ACTION_FOUND broadcast, the way the platform
        // reports a discovered device.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Page.print("scale: found " + mac);
    }

    /** The scales' side of the app's socket: the connected scale's frame every 100 ms. */
    private synchronized void startFeeder() throws NoSuchFieldException {
        // The method is synchronized and guarded so that repeated `scale bt` lines share one
        // thread.
        if (feeder != null) {
            return;
        }
        // The manager's private socket field is read by reflection on every round, so the feeder
        // follows whichever socket the app holds at the time.
        Field socketField = BluetoothScaleManager.class.getDeclaredField("socket");
        socketField.setAccessible(true);
        feeder = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                    BluetoothSocket socket = (BluetoothSocket) socketField.get(BluetoothScaleManager.getInstance());
                    // A socket gets a frame only when it is connected and its remote address
                    // belongs to a known scale; it then gets that scale's frame.
                    String[] scale = socket == null ? null : scales.get(socket.getRemoteDevice().getAddress());
                    if (scale != null && socket.isConnected()) {
                        shadowOf(socket).getInputStreamFeeder().write(scale[1].getBytes(GBK));
                    }
                } catch (Exception e) {
                    // the socket closed while writing: the next one is fed
                }
            }
        }, "scales");
        // The thread is a daemon, so its endless loop does not keep the JVM alive at the end of a
        // run.
        feeder.setDaemon(true);
        feeder.start();
    }
}
