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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.common.PacketUtils;

/**
 * Printing's part of the start: printers in range of the phone, the phone's Bluetooth and its
 * system prompt, the server's printer remarks, and what the printers received.
 * <pre>
 * printer bt &lt;mac&gt; &lt;name&gt;      a classic Bluetooth printer in range (Bluetooth on); it answers
 *                              status reads with its name and records what it is sent
 * printer ble &lt;mac&gt; &lt;name&gt;     a BLE printer in range: it takes GATT connections and offers a
 *                              service with a write and a notify characteristic
 * printer bluetooth on|off     the phone's Bluetooth
 * printer enable allow|deny    answers the system's request to turn Bluetooth on
 * printer remark &lt;mac&gt; &lt;text&gt;  the server's remark for a printer (after `server`)
 * printed                      what each printer received since the last `printed`, in hex
 * </pre>
 */
public class PrintHost implements Host.Commands {
    /** The Bluetooth serial port profile, which classic printers offer. */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Major class imaging, minor class printer. */
    private static final int PRINTER_CLASS = 0x0680;
    private static final int UNCATEGORIZED_CLASS = 0x1F00;

    private Application app;
    private final List<BluetoothDevice> inRange = new ArrayList<>();
    private final Map<String, ByteArrayOutputStream> received = new LinkedHashMap<>();

    @Override
    public boolean run(Host host, String word, String rest) throws Exception {
        if (app != host.app()) {
            app = host.app();
            inRange.clear();
            received.clear();
        }
        if (word.equals("printed")) {
            printed();
            return true;
        }
        if (!word.equals("printer")) {
            return false;
        }
        String[] words = rest.split("\\s+", 3);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        switch (words[0]) {
            case "bt":
            case "ble":
                shadowOf(adapter).setEnabled(true);
                BluetoothDevice device = adapter.getRemoteDevice(words[1]);
                shadowOf(device).setName(words[2]);
                Parcel parcel = Parcel.obtain();
                parcel.writeInt(words[0].equals("bt") ? PRINTER_CLASS : UNCATEGORIZED_CLASS);
                parcel.setDataPosition(0);
                shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
                parcel.recycle();
                if (words[0].equals("ble")) {
                    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
                    shadowOf(device).setGattConnectionInterceptor(gatt -> acceptGatt(device, gatt));
                }
                synchronized (this) {
                    inRange.add(device);
                }
                if (adapter.isDiscovering()) {
                    announce(device);
                }
                startRadio();
                Page.print("printer: " + words[2] + " " + words[1] + " in range");
                break;
            case "bluetooth":
                shadowOf(adapter).setEnabled(words[1].equals("on"));
                break;
            case "enable":
                boolean allow = words[1].equals("allow");
                shadowOf(adapter).setEnabled(allow);
                Activity front = host.front();
                shadowOf(front).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "remark":
                host.backend().setPrinterRemark(words[1], words[2]);
                break;
            default:
                Page.print("?? printer bt|bluetooth|enable|remark");
        }
        return true;
    }

    /**
     * The BLE printer's side of a GATT connection: its service, what the app writes recorded, then
     * "connected".
     */
    private void acceptGatt(BluetoothDevice device, BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(
                UUID.nameUUIDFromBytes("printer service".getBytes(StandardCharsets.UTF_8)), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.nameUUIDFromBytes("printer data".getBytes(StandardCharsets.UTF_8)),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new Recorder(shadowOf(gatt).getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() ->
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Hands the app's callback every event, recording the writes. */
    private class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Recorder(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            record("ble", value, 0, value.length);
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }
    }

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
        received.computeIfAbsent(printer, k -> new ByteArrayOutputStream()).write(data, offset, length);
    }

    /** As the system does while the phone searches: one ACTION_FOUND for each printer. */
    private void announce(BluetoothDevice device) {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())
                .putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass());
        new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(found));
    }

    private Thread radio;
    private Application radioOwner;

    /**
     * The air between phone and printers, until the app of this run is gone: it announces the
     * printers when a search starts and serves the printer's end of each serial connection.
     * Robolectric hands out one socket until it is reset, so each connection gets a socket made
     * ready before the app asks for it.
     */
    private void startRadio() throws IOException {
        Application owner = app;
        if (radio != null && radio.isAlive() && radioOwner == owner) {
            return;
        }
        radioOwner = owner;
        BluetoothSocket first = prepareSocket();
        radio = new Thread(() -> {
            BluetoothSocket prepared = first;
            BluetoothSocket active = null;
            boolean announced = false;
            try {
                while (RuntimeEnvironment.getApplication() == owner) {
                    boolean discovering = BluetoothAdapter.getDefaultAdapter().isDiscovering();
                    if (discovering && !announced) {
                        for (BluetoothDevice device : devices()) {
                            announce(device);
                        }
                    }
                    announced = discovering;
                    if (active != null && !active.isConnected()) {
                        say("printer: bt disconnected");
                        active = null;
                    }
                    if (prepared.isConnected()) {
                        say("printer: bt connected");
                        active = prepared;
                        ShadowBluetoothDevice.reset();
                        prepared = prepareSocket();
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

    /** Printed by the main thread, in order with what the app shows. */
    private static void say(String line) {
        new Handler(Looper.getMainLooper()).post(() -> Page.print(line));
    }

    private synchronized List<BluetoothDevice> devices() {
        return new ArrayList<>(inRange);
    }

    /** The next serial socket: what the app writes is recorded, and the printer's name is its answer. */
    private BluetoothSocket prepareSocket() throws IOException {
        List<BluetoothDevice> devices = devices();
        BluetoothDevice printer = devices.get(devices.size() - 1);
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SERIAL_PORT);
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
        shadowOf(socket).getInputStreamFeeder().write(printer.getName().getBytes(StandardCharsets.UTF_8));
        return socket;
    }
}
