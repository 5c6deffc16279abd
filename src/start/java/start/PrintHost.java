/*
 * Fakes the hardware and system around the app's printing for the printer and printed lines. It
 * provides Bluetooth devices with their class and a GATT service, a USB printer device, a loopback
 * TCP printer, Wi-Fi scan results and the answer to the Bluetooth enable request. Bytes the app
 * sends over any transport land in received, keyed by transport name, and printed dumps and clears
 * them. The first Bluetooth or USB printer starts one background radio thread. It polls while the
 * same Application is current, announces devices when a search starts, keeps a serial socket ready
 * and drains the USB cable. All state is dropped whenever the host's app changes.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.bluetooth3.BasePort;
import app.common.PacketUtils;
import ports.UsbPort;

/**
 * Printing's part of the start: printers near the phone, the phone's Bluetooth and its prompt,
 * the server's printer remarks, and what the printers received.
 * <pre>
 * printer bt &lt;mac&gt; &lt;name&gt;      a classic Bluetooth printer in range (Bluetooth on); it answers
 *                              status reads with its name
 * printer ble &lt;mac&gt; &lt;name&gt;     a BLE printer in range: a GATT service with a write and a
 *                              notify characteristic
 * printer usb &lt;vid&gt; &lt;pid&gt;      a USB printer attached (ids in hex)
 * printer wifi [port]          a network printer on a loopback port, also where the Wi-Fi
 *                              settings screen finds the printer's hotspot
 * printer networks &lt;ssid&gt;...   the 2.4 GHz Wi-Fi networks that the phone's scan finds
 * printer bluetooth on|off     the phone's Bluetooth
 * printer enable allow|deny    answers the system's request to turn Bluetooth on
 * printer remark &lt;mac&gt; &lt;text&gt;  the server's remark for a printer (after `server`)
 * printed                      what each printer received since the last `printed`, in hex
 * </pre>
 */
public class PrintHost implements Host.Commands {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Major class imaging, minor printer; and uncategorized. */
    private static final int PRINTER_CLASS = 0x0680;
    private static final int UNCATEGORIZED_CLASS = 0x1F00;

    private Application app;
    /**
     * Devices added by printer bt or ble, newest last. Guarded by this, because the radio thread
     * reads it through devices().
     */
    private final List<BluetoothDevice> inRange = new ArrayList<>();
    /**
     * Bytes per transport (bt, ble, usb, wifi), in the order the transports first received data.
     * Guarded by this.
     */
    private final Map<String, ByteArrayOutputStream> received = new LinkedHashMap<>();
    /**
     * The radio thread started for the current app, or null before one is started.
     */
    private Thread radio;

    @Override
    public boolean run(Host host, String word, String rest) throws Exception {
        // A different Application means a new run, so earlier devices, recordings and the radio
        // reference are dropped. The old radio loop ends on its own once the application has
        // changed.
        if (app != host.app()) {
            app = host.app();
            inRange.clear();
            received.clear();
            radio = null;
        }
        if (word.equals("printed")) {
            printed();
            return true;
        }
        if (!word.equals("printer")) {
            return false;
        }
        // Splits into at most three parts so that a printer name or remark keeps its spaces.
        // Example: "bt <mac> Office printer" gives bt, the address and "Office printer".
        String[] words = rest.split("\\s+", 3);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        switch (words[0]) {
            case "bt":
            case "ble":
                // Adding a Bluetooth printer also turns the adapter on.
                shadowOf(adapter).setEnabled(true);
                BluetoothDevice device = adapter.getRemoteDevice(words[1]);
                shadowOf(device).setName(words[2]);
                // A BluetoothClass is read back from a parcel that holds only the class integer.
                // The position is rewound to 0 before reading.
                Parcel parcel = Parcel.obtain();
                parcel.writeInt(words[0].equals("bt") ? PRINTER_CLASS : UNCATEGORIZED_CLASS);
                parcel.setDataPosition(0);
                shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
                parcel.recycle();
                // A BLE printer also needs the LE system feature, and its connectGatt calls are
                // answered by acceptGatt.
                if (words[0].equals("ble")) {
                    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
                    shadowOf(device).setGattConnectionInterceptor(this::acceptGatt);
                }
                synchronized (this) {
                    inRange.add(device);
                }
                // If a search is already running, the device is announced at once. Otherwise the
                // radio thread announces it when the next search starts.
                if (adapter.isDiscovering()) {
                    announce(device);
                }
                startRadio();
                Page.print("printer: " + words[2] + " " + words[1] + " in range");
                break;
            case "usb":
                // The ids are hex with an optional 0x prefix. Example: "usb 0x04b8 0202" gives
                // vendor 1208 and product 514.
                attachUsb(Integer.parseInt(words[1].replaceFirst("^0x", ""), 16),
                        Integer.parseInt(words[2].replaceFirst("^0x", ""), 16));
                startRadio();
                break;
            case "wifi":
                // With no port, or port 0, a free port is chosen; the real port is printed
                // afterwards.
                startNetworkPrinter(words.length > 1 ? Integer.parseInt(words[1]) : 0);
                break;
            case "networks":
                List<ScanResult> results = new ArrayList<>();
                // Each word after networks becomes one SSID. All of them share the same frequency,
                // so every scan result is a 2.4 GHz network.
                for (String ssid : rest.substring("networks".length()).trim().split("\\s+")) {
                    ScanResult result = new ScanResult();
                    result.SSID = ssid;
                    result.frequency = 2412;
                    results.add(result);
                }
                shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
                // The broadcast tells receivers that the new scan results can be read.
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                break;
            case "bluetooth":
                shadowOf(adapter).setEnabled(words[1].equals("on"));
                break;
            case "enable":
                boolean allow = words[1].equals("allow");
                shadowOf(adapter).setEnabled(allow);
                // The adapter state is set before the front activity receives the enable result,
                // so on RESULT_OK the app already sees Bluetooth on.
                shadowOf(host.front()).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "remark":
                // The backend keeps the remark text under that printer address.
                host.backend().setPrinterRemark(words[1], words[2]);
                break;
            default:
                Page.print("?? printer bt|ble|usb|wifi|networks|bluetooth|enable|remark");
        }
        // Every printer line counts as handled, even one with an unknown subcommand.
        return true;
    }

    /**
     * Prints one hex line per transport in first-received order, then starts the recording over.
     */
    private synchronized void printed() {
        for (Map.Entry<String, ByteArrayOutputStream> entry : received.entrySet()) {
            Page.print("printed: " + entry.getKey() + " " + PacketUtils.toHexString(entry.getValue().toByteArray()));
        }
        if (received.isEmpty()) {
            Page.print("printed: nothing");
        }
        received.clear();
    }

    private synchronized void record(String printer, byte[] data, int offset, int length) {
        // Appends, so several writes between two printed lines come out as one dump.
        received.computeIfAbsent(printer, k -> new ByteArrayOutputStream()).write(data, offset, length);
    }

    /** Printed by the main thread, in order with what the app shows. */
    private static void say(String line) {
        new Handler(Looper.getMainLooper()).post(() -> Page.print(line));
    }

    private synchronized List<BluetoothDevice> devices() {
        // Returns a copy, so the radio thread can iterate it while printer lines add devices.
        return new ArrayList<>(inRange);
    }

    /** As the system does while the phone searches: one ACTION_FOUND for each printer. */
    private void announce(BluetoothDevice device) {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())
                .putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass());
        // Posted so that the broadcast is sent on the main looper even when the radio thread calls
        // this.
        new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(found));
    }

    /**
     * The air and cables between phone and printers, while this run's app lives: it announces the
     * Bluetooth printers when a search starts, serves the printer's end of each serial connection
     * (Robolectric hands out one socket until it is reset, so each connection gets one made ready
     * before the app asks) and takes what the app sends the USB printer.
     */
    private void startRadio() {
        // Only one radio runs per run, and it keeps going until the application changes.
        if (radio != null) {
            return;
        }
        // Captured so the loop can tell when a new run's Application has replaced this one.
        Application owner = app;
        radio = new Thread(() -> {
            BluetoothSocket prepared = null;
            BluetoothSocket active = null;
            boolean announced = false;
            // Any exception or LinkageError thrown inside the loop ends the thread without output.
            try {
                while (RuntimeEnvironment.getApplication() == owner) {
                    boolean discovering = BluetoothAdapter.getDefaultAdapter().isDiscovering();
                    // announced holds the previous poll's discovering flag. Devices are therefore
                    // announced once per search, on the poll where discovery turns on.
                    if (discovering && !announced) {
                        devices().forEach(this::announce);
                    }
                    announced = discovering;
                    // The app closed the socket it was using, so the closure is reported and the
                    // socket is no longer watched.
                    if (active != null && state(active).equals("CLOSED")) {
                        say("printer: bt disconnected");
                        active = null;
                    }
                    // A prepared socket that has left INIT was connected by the app, so it becomes
                    // the active one. The device shadow is reset so the next create returns a
                    // fresh socket, and a replacement is prepared further down in the same pass.
                    if (prepared != null && !state(prepared).equals("INIT")) {
                        say("printer: bt connected");
                        active = prepared;
                        ShadowBluetoothDevice.reset();
                        prepared = null;
                    }
                    // A socket is kept ready whenever at least one Bluetooth printer exists.
                    if (prepared == null && !devices().isEmpty()) {
                        prepared = prepareSocket();
                    }
                    // The cable is found only when the printer manager's current connection is a
                    // UsbPort; its private connection field is then read by reflection.
                    BasePort usb = printer.PrinterManager.getInstance().connection;
                    UsbDeviceConnection cable = usb instanceof UsbPort ? ReflectionHelpers.getField(usb, "connection") : null;
                    if (cable != null) {
                        // Takes what the app has written so far without blocking, because drain
                        // stops as soon as nothing is available.
                        drain(shadowOf(cable).getOutgoingDataStream(), "usb");
                    }
                    Thread.sleep(10);
                }
            } catch (Exception | LinkageError e) {
                // the run is over
            }
        }, "printer-radio");
        radio.setDaemon(true);
        radio.start();
    }

    /** INIT, CONNECTED or CLOSED: a socket that left INIT was the app's. */
    private static String state(BluetoothSocket socket) {
        // Reads the shadow's private state field. String.valueOf turns the value, or null, into
        // text for comparison.
        return String.valueOf((Object) ReflectionHelpers.getField(shadowOf(socket), "state"));
    }

    /** Records what the stream has (a TCP stream: until it ends). */
    private void drain(InputStream in, String printer) throws IOException {
        byte[] buffer = new byte[4096];
        boolean tcp = printer.equals("wifi");
        // For TCP the loop blocks in read until the peer closes the connection and read returns
        // -1. For other streams it stops as soon as available reports zero. A read of 0 also ends
        // it.
        for (int read; (tcp || in.available() > 0) && (read = in.read(buffer)) > 0; ) {
            record(printer, buffer, 0, read);
        }
    }

    /** The next serial socket: what the app writes is recorded, and the printer's name is its answer. */
    private BluetoothSocket prepareSocket() throws IOException {
        List<BluetoothDevice> devices = devices();
        // The socket belongs to the most recently added printer.
        BluetoothDevice printer = devices.get(devices.size() - 1);
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SERIAL_PORT);
        // The pipe is never connected. Every write goes to the bt recording, and flush and close
        // do nothing.
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                record("bt", new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                record("bt", b, off, len);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Queued so that the app's first read returns the printer's name.
        shadowOf(socket).getInputStreamFeeder().write(printer.getName().getBytes(StandardCharsets.UTF_8));
        return socket;
    }

    /** The BLE printer's side of a GATT connection: its service, the app's writes recorded. */
    private void acceptGatt(BluetoothGatt gatt) {
        // The service and characteristic UUIDs are derived from fixed names, so they are the same
        // on every connection.
        BluetoothGattService service = new BluetoothGattService(
                UUID.nameUUIDFromBytes("service".getBytes(StandardCharsets.UTF_8)), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.nameUUIDFromBytes("data".getBytes(StandardCharsets.UTF_8)),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // The app's own callback is kept and wrapped. The wrapper records characteristic writes
        // and passes these five events on unchanged.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        BluetoothGattCallback printer = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The characteristic's current value is taken as the bytes written.
                record("ble", c.getValue(), 0, c.getValue().length);
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }
        };
        shadowOf(gatt).setGattCallback(printer);
        // Posted, so the app hears of the connection only after this method has returned.
        new Handler(Looper.getMainLooper()).post(() ->
                printer.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** A USB printer: one printer interface with a bulk-out endpoint; the system's attach broadcast. */
    private void attachUsb(int vendorId, int productId) {
        // Interface 0 of the printer class, with one bulk endpoint at address 0x01 and 64-byte
        // packets.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        // Every builder field is fixed except the two ids, and the serial reader gives the same
        // serial to every package.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "maker",
                "USB printer", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // The device is registered with permission already granted, then announced through the
        // attach broadcast.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Example: vendor 1208 and product 514 print usb 04b8:0202 attached.
        Page.print(String.format("printer: usb %04x:%04x attached", vendorId, productId));
    }

    /** A network printer on loopback, recording each connection; the hotspot setting points at it. */
    private void startNetworkPrinter(int port) throws IOException {
        Application owner = app;
        // Bound to loopback only, with a backlog of 10. The 100 ms accept timeout lets the loop
        // check regularly whether the run has ended.
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        server.setSoTimeout(100);
        Thread thread = new Thread(() -> {
            // Try-with-resources closes the server socket once the loop ends.
            try (ServerSocket s = server) {
                while (RuntimeEnvironment.getApplication() == owner) {
                    try {
                        Socket connection = s.accept();
                        // Each connection is drained on its own thread until the app closes it, so
                        // several jobs can arrive at once.
                        new Thread(() -> {
                            try (Socket c = connection) {
                                drain(c.getInputStream(), "wifi");
                            } catch (IOException e) {
                                // the app closed it
                            }
                        }).start();
                    } catch (SocketTimeoutException e) {
                        // no one called
                    }
                }
            } catch (IOException e) {
                // the run is over
            }
        }, "printer-wifi");
        thread.setDaemon(true);
        thread.start();
        // The real port, which differs from the argument when 0 was passed.
        String address = "127.0.0.1:" + server.getLocalPort();
        pointHotspot(app, address);
        Page.print("printer: wifi at " + address);
    }

    /** Where the Wi-Fi settings screen finds the printer's hotspot ("host:port"). */
    static void pointHotspot(Context context, String address) {
        // commit writes synchronously, so the setting is in place before the next line runs.
        context.getSharedPreferences("printer", Context.MODE_PRIVATE).edit().putString("hotspot", address).commit();
    }
}
