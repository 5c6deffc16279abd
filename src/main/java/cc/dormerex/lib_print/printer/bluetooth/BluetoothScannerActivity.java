/*
 * Lets the user pick a nearby Bluetooth printer and returns its details as the activity result. On
 * create it registers a discovery receiver, builds the list adapter, checks the Bluetooth adapter
 * and starts discovery. Found devices are filtered, ranked and listed, and shortly after the last
 * new one the adapter fetches server remarks for them. Tapping a row stops the scan and connects
 * through the shared printer manager, using the type named by the EXTRAS_DEVICE extra. UI steps
 * from callbacks are posted as numbered messages to ScanHandler, which writes the result intent
 * and finishes.
 */
package cc.dormerex.lib_print.printer.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bluetooth2.PrinterManager;

import ui.ProgressToast;

import cc.dormerex.lib_print.DrawableIds;
import cc.dormerex.lib_print.LayoutIds;
import cc.dormerex.lib_print.StringIds;
import cc.dormerex.lib_print.ViewIds;
import cc.dormerex.lib_webview.JSObject;

import api.ApiClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import app.config.PortConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import prefs.PrinterPrefs;

import app.common.ConnectionType;
import app.common.PortListener;
import app.common.PrinterLanguage;

@SuppressLint("MissingPermission")
public class BluetoothScannerActivity extends AppCompatActivity {
    /**
     * UI steps from the listener, timer and network threads all go through this handler as codes:
     * 0 shows a toast, 1 returns the result, 3 shows progress and 4 hides it. It is bound to the
     * looper of the thread that constructs the activity.
     */
    private final ScanHandler handler = new ScanHandler(this);
    private DeviceAdapter adapter;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Adds each device from ACTION_FOUND broadcasts to the list. The field is set to null once
     * unregistered, so stopScan never unregisters it twice.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    adapter.addDevice(device);
                }
            }
        }
    };

    /**
     * Case-insensitive search anywhere in the name, so a name like "Shop POS 2" matches through
     * "pos" and "MyPrinter" through "printer".
     */
    private static final Pattern printerNamePattern = Pattern.compile("(printer|rp|pos|gp-|xp-|hm-|fk-|btp-|zkcs_)", Pattern.CASE_INSENSITIVE);

    private void initBluetooth() {
        // The receiver is registered before discovery starts, so no early ACTION_FOUND broadcast
        // is missed.
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // From API 33 the exported flag is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(discoveryReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(discoveryReceiver, intentFilter);
        }
        // The adapter runs in low-energy mode only when EXTRAS_DEVICE equals EXTRAS_DEVICE_LOWER.
        // Any other value, or none, gives classic filtering.
        adapter = new DeviceAdapter("EXTRAS_DEVICE_LOWER".equals(getIntent().getStringExtra("EXTRAS_DEVICE")));
        final RecyclerView deviceList = findViewById(ViewIds.deviceListId);
        deviceList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        deviceList.setAdapter(adapter);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth hardware the screen shows a warning and closes.
        if (bluetoothAdapter == null) {
            showMessage(this.getString(StringIds.noBluetoothMessage));
            finish();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            showMessage("未开启蓝牙功能");
            finish();
        }
        startScan();
    }

    /**
     * 连接打印机
     *
     * @param device 选中的打印机设备
     * @param remark 打印机备注
     * @param type   连接类型
     */
    private void connectPrinter(BluetoothDevice device, String remark, ConnectionType type) {
        // The name is read once, with a fallback label, and used in both the progress text and the
        // model check below.
        final String deviceName = TextUtils.isEmpty(device.getName()) ? "unknown device" : device.getName();
        handler.sendMessage(handler.obtainMessage(3, "正在连接 " + deviceName));
        // onConnected saves the address and reads a model reply from the manager, leaving the
        // model empty if that throws. It then packs the result and closes the port. Progress hides
        // after 1000 ms and the result is sent after 1200 ms, so the dismissal runs before the
        // screen finishes. On failure the same delays hide progress and then show a toast.
        PortListener portListener = new PortListener() {
            @Override
            public void onConnected(PortConfig config) {
                handler.sendEmptyMessageDelayed(4, 1000);
                PrinterPrefs.saveAddress(BluetoothScannerActivity.this,config.getAddress());
                String model = "";
                try{
                    model = PrinterManager.getInstance().readResponse();
                }catch (Exception e){

                }
                JSObject jsObject = new JSObject();
                jsObject.put("address", config.getAddress());
                jsObject.put("name", config.getDeviceName());
                jsObject.put("remark", remark);
                jsObject.put("model", model);
                // Stored as the protocol enum's ordinal; ScanHandler reads it back as an integer.
                jsObject.put("command", config.getProtocol().ordinal());
                Message message = handler.obtainMessage(1, jsObject);
                handler.sendMessageDelayed(message, 1200);
                // Closes the port once its details are copied, so this connection exists only to
                // read them.
                PrinterManager.getInstance().closePort();
            }

            @Override
            public void onDataReceived(byte[] data) {
            }

            @Override
            public void onCheckingProtocol() {
                Log.i("BluetoothScanner", "查询指令中");
            }

            @Override
            public void onConnecting() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onConnectFailed() {
                handler.sendEmptyMessageDelayed(4, 1000);
                handler.sendMessageDelayed(handler.obtainMessage(0, "连接失败，请重启打印机"), 1200);
            }
        };

        PortConfig.Builder builder = new PortConfig.Builder().context(this).connectionType(type).address(device.getAddress()).listener(portListener);
        // A name containing one specific model string, compared in upper case, forces ESC.
        // Otherwise the protocol is left to the builder.
        if (deviceName.toUpperCase().contains("RP410C")) {
            builder.protocol(PrinterLanguage.ESC);
        }
        PortConfig config = builder.build();
        PrinterManager.getInstance().connect(config);
    }

    /**
     * 用户选中打印机列表的打印机
     *
     * @param device 选中的打印机设备
     * @param remark 打印机备注
     */
    private void onDeviceSelected(BluetoothDevice device, String remark) {
        // Only EXTRAS_DEVICE_LOWER (BLE) or EXTRAS_DEVICE_CLASSIC (classic) starts a connection;
        // anything else shows a toast. Scanning stops and the receiver is removed in every
        // non-null case, so no new rows appear after a tap, even when no connection was tried.
        if (device == null) return;
        String type = getIntent().getStringExtra("EXTRAS_DEVICE");
        if ("EXTRAS_DEVICE_LOWER".equals(type)) {
            connectPrinter(device, remark, ConnectionType.BLE_BLUETOOTH);
        } else if ("EXTRAS_DEVICE_CLASSIC".equals(type)) {
            connectPrinter(device, remark, ConnectionType.BLUETOOTH);
        } else {
            showMessage("请传入蓝牙打印机类型");
        }
        stopScan();
    }

    private void showMessage(String msg) {
        // Toasts are skipped once the activity is finishing, which matters for delayed messages
        // that arrive after finish.
        if (!isFinishing()) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Listed devices are cleared only when a new discovery actually starts. A discovery already
     * running is left as is, along with its rows.
     */
    private void startScan() {
        if (bluetoothAdapter == null) return;
        if (bluetoothAdapter.isDiscovering()) return;
        if (adapter != null) {
            adapter.clear();
        }
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Holds the activity weakly, so queued delayed messages do not keep a closed screen alive.
     * Messages that arrive after it is collected are dropped.
     */
    private static class ScanHandler extends Handler {
        WeakReference<BluetoothScannerActivity> activityRef;

        public ScanHandler(BluetoothScannerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() == null) return;
            switch (msg.what) {
                case 0:
                    activityRef.get().showMessage((String) msg.obj);
                    break;
                case 1:
                    JSObject jsObject = (JSObject) msg.obj;
                    Intent data = new Intent();
                    data.putExtra("EXTRAS_DEVICE_NAME", jsObject.getString("name"));
                    data.putExtra("EXTRAS_DEVICE_REMARK", jsObject.getString("remark"));
                    data.putExtra("EXTRAS_DEVICE_MAC", jsObject.getString("address"));
                    data.putExtra("EXTRAS_DEVICE_MODEL", jsObject.getString("model"));
                    // The command key holds the protocol ordinal written in onConnected.
                    data.putExtra("EXTRAS_DEVICE_COMMAND", jsObject.getInteger("command"));
                    activityRef.get().setResult(RESULT_OK, data);
                    activityRef.get().finish();
                    break;
                case 3:
                    ProgressToast.show(activityRef.get(), (String) msg.obj);
                    break;
                case 4:
                    ProgressToast.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Can run twice, after a tap and again in onDestroy. Nulling discoveryReceiver stops the
     * second call from unregistering it again.
     */
    private void stopScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        if (discoveryReceiver != null) {
            unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityLayout);
        this.setTitle(StringIds.activityTitle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        initBluetooth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopScan();
        // Cancels a pending remark lookup, so its timer thread does not start a request after the
        // screen is gone.
        if (adapter.rescanTimer != null) adapter.rescanTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        // Every menu item is reported as handled, but only Up closes the screen.
        return true;
    }


    /**
     * Keeps found devices sorted by rank, plus server remarks keyed by address. The list is
     * written on the main thread and read by the timer thread, and remarks are written from the
     * network callback. Concurrent collections carry all of these.
     */
    private class DeviceAdapter extends RecyclerView.Adapter {

        public List<BluetoothDevice> devices = new CopyOnWriteArrayList<>();
        public Map<String, String> remarks = new ConcurrentHashMap<>();
        /**
         * Restarted on each added device, so only the last one in a burst fires fetchRemarks.
         */
        private Timer rescanTimer;

        private final Boolean lowEnergyMode;

        public DeviceAdapter(Boolean lowEnergyMode) {
            this.lowEnergyMode = lowEnergyMode;
        }


        /**
         * Sends every listed address that has no remark yet as one comma-joined mac_list query.
         * Each entry in the reply's data array with other_info.mac stores its remark under the
         * upper-cased mac, so keys line up with the upper-case addresses Android reports. A
         * network failure or parse error leaves remarks unchanged.
         */
        private void fetchRemarks() {
            try {
                if (devices == null) return;
                String[] macList = devices.stream()
                        .map(BluetoothDevice::getAddress)
                        .filter(v -> !remarks.containsKey(v))
                        .toArray(String[]::new);
                if (devices.isEmpty()) return;
                ApiClient.get(String.format("/api/producer/local/printer/search?mac_list=%s", String.join(",", macList)),
                        new Callback() {
                            private void refresh() {
                                DeviceAdapter.this.notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {


                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                if (response.body() != null) {
                                    try {
                                        // The body string is read once here; data must be an
                                        // array, or the whole reply is skipped by the catch below.
                                        JSONArray printers = new JSONObject(response.body().string()).getJSONArray("data");
                                        for (int i = 0; i < printers.length(); i++) {

                                            JSONObject printer = printers.optJSONObject(i);
                                            if (printer.optJSONObject("other_info") != null) {
                                                String mac = Objects.requireNonNull(printer.optJSONObject("other_info")).getString("mac");
                                                if (!TextUtils.isEmpty(mac)) {
                                                    remarks.put(mac.toUpperCase(), printer.getString("remark"));
                                                }
                                            }
                                        }
                                        // Posted because notifyDataSetChanged must run on the UI
                                        // thread, while this callback runs on the HTTP client's
                                        // worker thread.
                                        handler.post(() -> refresh());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void clear() {
            devices.clear();
            notifyDataSetChanged();
        }

        /**
         * Drops unnamed devices and repeats; BluetoothDevice equality compares addresses, so a
         * device found twice is added once.
         */
        public void addDevice(BluetoothDevice device) {
            if (TextUtils.isEmpty(device.getName())) return;
            if (devices.contains(device)) return;
            // BLE mode drops imaging-class devices. Classic mode drops BLE-only devices whose names
            // match the printer pattern.
            if (this.lowEnergyMode && isImagingDevice(device)) return;
            if (!this.lowEnergyMode && matchesPrinterName(device) && device.getType() == BluetoothDevice.DEVICE_TYPE_LE) return;
            devices.add(device);
            // Sorting puts rank 2 first. List.sort is stable, so equal ranks keep their arrival
            // order.
            devices.sort(this::compareRank);
            notifyDataSetChanged();
            // 新设备停止出现 500ms 后再查询备注
            if (rescanTimer != null) {
                rescanTimer.cancel();
            }
            rescanTimer = new Timer();
            rescanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    fetchRemarks();

                }
            }, 500);
        }

        /**
         * Rank 2 goes to imaging-class or printer-named devices, 1 to other named ones, 0 to
         * unnamed ones. For example, an imaging device and a device named "BT POS" both rank 2 and
         * sort above a phone at rank 1.
         */
        private int deviceRank(BluetoothDevice device) {
            if (TextUtils.isEmpty(device.getName())) return 0;
            if (isImagingDevice(device) || matchesPrinterName(device)) return 2;
            return 1;
        }

        /**
         * Excludes imaging devices, so this and isImagingDevice never both hold. bind relies on
         * that to give the classic icon only to non-imaging devices with printer-like names.
         */
        private boolean matchesPrinterName(BluetoothDevice device) {
            String name = device.getName();
            if (TextUtils.isEmpty(name)) return false;
            return !isImagingDevice(device) && printerNamePattern.matcher(name).find();
        }

        private boolean isImagingDevice(BluetoothDevice device) {
            // Compares the major class from the device's Bluetooth class record with the imaging
            // major class.
            return device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING;
        }

        private int compareRank(BluetoothDevice a, BluetoothDevice b) {
            int rankA = deviceRank(a);
            int rankB = deviceRank(b);
            // Arguments are swapped to sort by descending rank.
            return Integer.compare(rankB, rankA);
        }


        @Override
        public int getItemCount() {
            return devices == null ? 0 : devices.size();
        }

        public void bindDevice(DeviceViewHolder holder, int index) {
            holder.bind(devices.get(index));
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindDevice((DeviceViewHolder) holder, position);
        }

        @Override
        public DeviceAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(LayoutIds.deviceItemLayout, parent, false);
            return new DeviceViewHolder(view);
        }

        /**
         * Rows are reused, so device is replaced on each bind, and a click uses whichever device
         * is bound at that moment.
         */
        class DeviceViewHolder extends RecyclerView.ViewHolder {
            TextView nameView, addressView;
            ImageView iconView;
            BluetoothDevice device;

            public DeviceViewHolder(View view) {
                super(view);
                nameView = view.findViewById(ViewIds.nameTextId);
                addressView = view.findViewById(ViewIds.addressTextId);
                iconView = view.findViewById(ViewIds.iconViewId);
                view.setOnClickListener(this::onItemClick);
            }

            /**
             * Looks up the raw address. fetchRemarks stores keys upper-cased, so they match when
             * the address is upper case. A missing remark gives an empty string.
             */
            private String getRemark() {
                return remarks.getOrDefault(device.getAddress(), "");
            }

            private void onItemClick(View v) {
                onDeviceSelected(device, getRemark());
            }

            public void bind(BluetoothDevice device) {
                this.device = device;
                String remark = getRemark();
                // A remark equal to the device name is hidden. For example, name "A" with remark
                // "A" shows "A", while remark "B" shows "A（B）".
                if (remark.equals(device.getName())) {
                    remark = "";
                }
                if (!TextUtils.isEmpty(device.getName())) {
                    nameView.setText(TextUtils.isEmpty(remark) ? device.getName() : String.format("%s（%s）", device.getName(), remark));
                    // The icon follows the same checks as ranking: imaging first, then printer
                    // name, else the default icon.
                    if (isImagingDevice(device)) {
                        iconView.setImageResource(DrawableIds.imagingIcon);
                    } else if (DeviceAdapter.this.matchesPrinterName(device)) {
                        iconView.setImageResource(DrawableIds.classicIcon);
                    } else {
                        iconView.setImageResource(DrawableIds.defaultIcon);
                    }
                } else {
                    nameView.setText("unknown device");
                    iconView.setImageResource(DrawableIds.defaultIcon);
                }
                addressView.setText(device.getAddress());
            }
        }
    }
}
