/*
 * Shows Bluetooth devices found by classic discovery as a grouped list, and lets the user save a
 * remark for a device on the server or connect to it as a scale. onCreate calls initBluetooth,
 * which registers the ACTION_FOUND receiver, builds the adapter and starts discovery. Each found
 * device goes through DeviceAdapter.addDevice, which sorts it into the "other" group and schedules
 * a debounced server lookup of remarks into the shared remarks map. Tapping a row either opens the
 * remark dialog, whose save request is answered by SaveRemarkCallback, or connects through
 * BluetoothScaleManager. WeakActivityHandler, registered with that manager, refreshes the list
 * when certain messages arrive.
 */
package cc.dormerex.lib_weight.core.bluetooth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.dormerex.lib_weight.IdRes;
import cc.dormerex.lib_weight.LayoutRes;
import cc.dormerex.lib_weight.StringRes;

import app.bluetooth.BluetoothScaleManager;

import model.DeviceInfo;

import ui.ProgressToast;

import api.ApiClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 扫描蓝牙设备界面。
 */
@SuppressLint("MissingPermission")
public class BluetoothScanActivity extends AppCompatActivity {
    /**
     * Created in initBluetooth and read by the receiver, the handler, SaveRemarkCallback and
     * onDestroy, so all of those expect initBluetooth to have run first.
     */
    private DeviceAdapter deviceAdapter;
    /**
     * Holds only a weak reference to this activity, so registering it with the scale manager adds
     * no strong reference to the activity.
     */
    private final WeakActivityHandler handler = new WeakActivityHandler(this);
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set to null after it is unregistered in stopScan, so that a later stopScan call does not
     * unregister it a second time.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than ACTION_FOUND is ignored, and a broadcast with no device extra
            // adds nothing.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    deviceAdapter.addDevice(device);
                }
            }
        }
    };

    /**
     * Static accessors let the static handler and SaveRemarkCallback reach private members of a
     * given activity.
     */
    static DeviceAdapter getDeviceAdapter(BluetoothScanActivity activity) {
        return activity.deviceAdapter;
    }

    static void postMessageFor(BluetoothScanActivity activity, String text) {
        activity.postToast(text);
    }

    /**
     * Returns null when the MAC extra is missing or empty, and the adapter then builds no local
     * group. Name and remark may still be null.
     */
    private DeviceInfo readDeviceFromIntent() {
        Intent intent = getIntent();
        String mac = intent.getStringExtra("EXTRA_DEVICE_MAC");
        String name = intent.getStringExtra("EXTRA_DEVICE_NAME");
        String remark = intent.getStringExtra("EXTRA_DEVICE_REMARK");
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        Log.i("BluetoothScanner", "getLocalScaleDevice: " + mac + " " + name + " " + remark);
        return new DeviceInfo(mac, name, remark);
    }

    /**
     * The receiver is registered before discovery starts, so no ACTION_FOUND broadcast from this
     * scan arrives before there is a receiver for it.
     */
    private void initBluetooth() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        // 兼容Android 13+广播接收器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 added the registerReceiver overload that takes an export flag, and older
            // versions only have the two-argument form.
            registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(scanReceiver, filter);
        }

        //初始化设备列表
        deviceAdapter = new DeviceAdapter(readDeviceFromIntent());
        RecyclerView deviceListView = findViewById(IdRes.deviceList);
        deviceListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        deviceListView.setAdapter(deviceAdapter);

        //蓝牙是否可用
        if (null == (bluetoothAdapter = BluetoothAdapter.getDefaultAdapter())) {
            // This runs on the main thread, where runOnUiThread runs its task at once. The toast
            // is therefore shown before finish() sets the finishing flag that showToast checks.
            postToast(getString(StringRes.bluetoothUnavailable));
            finish();
            return;
        }

        //蓝牙是否开启
        if (!bluetoothAdapter.isEnabled()) {
            postToast("未开启蓝牙功能");
            finish();
        }

        startScan();
    }

    /**
     * Has the signature of DialogInterface.OnClickListener; the button index is not used.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * A remark that is empty after trimming is rejected with a toast, and no request is sent.
     */
    private void saveRemark(EditText editText, String mac, DialogInterface dialog, int which) {
        String remark = editText.getText().toString().trim();
        if (TextUtils.isEmpty(remark)) {
            postToast("请输入备注名");
            return;
        }

        // JSONObject.quote adds the surrounding quotes and escapes the contents, so a remark such
        // as a"b is sent as "a\"b" and the body stays valid JSON. SaveRemarkCallback is given the
        // dialog, the MAC and the trimmed remark for use when the reply comes.
        ApiClient.post("/api/producer/bluetooth/scale/save", RequestBody.create(String.format("{\"mac\": %s, \"remark\": %s}", JSONObject.quote(mac), JSONObject.quote(remark)), MediaType.get("application/json; charset=utf-8")), new SaveRemarkCallback(this, dialog, mac, remark));
    }

    /**
     * A null device, for example on a holder that has not been bound yet, is ignored.
     */
    private void showEditDialog(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }

        // Upper-cased because the remarks map is keyed by upper-case MAC.
        String mac = deviceInfo.getMac().toUpperCase();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(LayoutRes.remarkDialog, null);

        EditText remarkEdit = dialogView.findViewById(IdRes.remarkInput);
        EditText nameEdit = dialogView.findViewById(IdRes.nameInput);
        nameEdit.setText(deviceInfo.getName());
        remarkEdit.setText(deviceInfo.getRemark());
        // The title chooses "set" or "modify" by whether the device already has a remark. On
        // confirm only the remark field is read.
        builder.setTitle(TextUtils.isEmpty(deviceInfo.getRemark()) ? "设置蓝牙磅秤信息" : "修改蓝牙磅秤信息");
        builder.setView(dialogView);

        builder.setPositiveButton("确认", (dialog, which) -> {
            saveRemark(remarkEdit, mac, dialog, which);
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
            cancelDialog(dialog, which);
        });
        builder.show();
    }

    /**
     * Ignores the value emitted by connect and reads the manager's connection state again, after
     * the delay.
     */
    private static ObservableSource<Boolean> checkConnected(Boolean connected) {
        return Observable.just(BluetoothScaleManager.getInstance().isConnected());
    }

    /**
     * When connected, it validates the scale data. On success the activity closes 1500 ms later,
     * the same time the success message is shown.
     */
    private void onConnectResult(Boolean connected) {
        Log.i("BluetoothScanner", "isConnected: " + connected);
        if (connected) {
            //开始读取数据
            ProgressToast.show(this, "读取数据中...");
            if (BluetoothScaleManager.getInstance().checkDataValid()) {
                //读取成功
                ProgressToast.showMessage(this, "读取数据成功", 1500);
                // Posting to a Handler on the main looper makes finish run on the main thread,
                // whatever thread this callback runs on.
                new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1500);
            } else {
                ProgressToast.showMessage(this, "读取数据失败，请检查设备后重试", 1500);
            }
        } else {
            ProgressToast.showMessage(this, "连接失败，请重试", 1500);
        }
    }

    private void onConnectError(Throwable throwable) {
        Log.i("BluetoothScanner", "连接报错: " + throwable.toString());
        ProgressToast.showMessage(this, "连接失败，请重试", 1500);
    }

    /**
     * Stopping the scan cancels discovery before connecting. It also unregisters the receiver, so
     * no more devices are added after a connect attempt.
     */
    private void connectDevice(DeviceInfo device) {
        if (device == null) {
            return;
        }

        ProgressToast.show(this, "连接中...");
        stopScan();
        // The connect result is waited on for 500 ms, then re-checked by checkConnected. Errors
        // from any step go to onConnectError.
        BluetoothScaleManager.getInstance().connect(device)
                .delay(500, TimeUnit.MILLISECONDS) //稍微等待
                .flatMap(BluetoothScanActivity::checkConnected)
                .subscribe(this::onConnectResult, this::onConnectError);
    }

    /**
     * Skipped once the activity is finishing, so no toast is raised from an activity that is
     * closing.
     */
    private void showToast(String text) {
        if (!isFinishing()) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Can be called from any thread, because the toast is always shown on the UI thread.
     */
    private void postToast(String text) {
        runOnUiThread(() -> showToast(text));
    }

    /**
     * Does nothing without an adapter or while discovery is already running. Otherwise it empties
     * the "other" group, keeping the local device, before discovery restarts.
     */
    private void startScan() {
        if (bluetoothAdapter == null) return;
        if (bluetoothAdapter.isDiscovering()) return;
        if (deviceAdapter != null) {
            deviceAdapter.clear();
        }
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Exceptions are caught because unregisterReceiver throws if the receiver is not registered.
     */
    private void stopScan() {
        try {
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            if (scanReceiver != null) {
                unregisterReceiver(scanReceiver);
                scanReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler is registered after initBluetooth, so deviceAdapter already exists when a
     * manager message triggers a refresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.scanActivity);
        setTitle(StringRes.scanTitle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        readDeviceFromIntent();
        initBluetooth();
        BluetoothScaleManager.getInstance().registerHandler(handler);
    }

    /**
     * Stops discovery and the receiver, dismisses any progress popup, detaches from the scale
     * manager, and cancels a pending remark lookup timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopScan();
        //取消掉所有可能存在的弹窗
        ProgressToast.dismiss();
        BluetoothScaleManager.getInstance().unregisterHandler(handler);
        if (deviceAdapter.scanTimer != null) deviceAdapter.scanTimer.cancel();
    }

    /**
     * Returns true for every item, so all menu selections count as handled. Only the home (up)
     * button acts, by closing the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

    /**
     * Static nested class, so it holds no implicit reference to the activity, only the weak one.
     */
    private static class WeakActivityHandler extends Handler {
        WeakReference<BluetoothScanActivity> activityRef;

        public WeakActivityHandler(BluetoothScanActivity bluetoothScanActivity) {
            this.activityRef = new WeakReference<>(bluetoothScanActivity);
        }

        // 通用断开连接处理
        private void refreshDeviceList() {
            Log.i("BluetoothScanner", "disconnect on message");
            BluetoothScanActivity.getDeviceAdapter(activityRef.get()).refresh();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the activity has been garbage-collected, every message is dropped.
            if (activityRef.get() == null) return;
            // 断开连接相关的消息，刷新列表
            switch (msg.what) {
                // These four message codes trigger a list refresh on the UI thread; any other code
                // is ignored.
                case 16537:
                case 20633:
                case 12441:
                case 24729:
                    activityRef.get().runOnUiThread(() -> refreshDeviceList());
                    break;
            }
        }
    }

    /**
     * Each listener instance keeps its own lastClickTime, so the debounce applies per view. With
     * clicks at 0, 400 and 1100 ms, the first and third run and the second is dropped. Because
     * lastClickTime starts at 0, the first click always passes.
     */
    public abstract class DebouncedClickListener implements View.OnClickListener {
        private long lastClickTime = 0;
        private static final long DEBOUNCE_TIME = 1000; // 1秒防抖时间

        @Override
        public final void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime >= DEBOUNCE_TIME) {
                lastClickTime = currentTime;
                onDebouncedClick(v);
            }
        }

        // 子类实现具体逻辑
        public abstract void onDebouncedClick(View v);
    }

    /**
     * Flattens the groups into positions, each group giving one header row followed by its
     * devices. With a local device and three others, position 0 is the local header, 1 is the
     * local device, 2 is the "other" header and 3 to 5 are the others, for six items in all.
     */
    class DeviceAdapter extends RecyclerView.Adapter {
        /**
         * Always the last group, and the only group that discovery changes.
         */
        private final DeviceGroup otherGroup = new DeviceGroup("其他设备");  // 其他设备组

        /**
         * Holds the local group first, when there is a local device, then otherGroup.
         */
        public ArrayList<DeviceGroup> groups = new ArrayList<>(); // 存组列表

        /**
         * Maps upper-case MAC to remark. It is filled by network callbacks and by
         * SaveRemarkCallback, and read by bind.
         */
        public Map<String, String> remarks = new ConcurrentHashMap<>();

        /**
         * Null when the intent carried no MAC.
         */
        private DeviceInfo localDevice;
        /**
         * 延时查询备注，避免过于频繁
         */
        private Timer scanTimer;

        public DeviceAdapter(DeviceInfo device) {
            if (device != null) {
                ArrayList<DeviceInfo> list = new ArrayList<>();
                list.add(device);
                groups.add(new DeviceGroup("本地设备", list));
                localDevice = device;
            }
            groups.add(otherGroup);
        }

        /**
         * True when no remark is stored for this MAC key.
         */
        private boolean needsRemark(String mac) {
            //已有备注则不需要
            return !remarks.containsKey(mac);
        }

        /**
         * Runs on the Timer thread. It sends the MACs of the other devices that have no remark as
         * one comma-joined parameter, so MACs A and B give mac_list=A,B. Failures are ignored.
         */
        private void queryRemarks() {
            try {
                List<DeviceInfo> otherDevices = otherGroup.getDevices();
                if (otherDevices == null) {
                    return;
                }

                String[] macs = otherDevices.stream().map(it -> it.getMac())
                        .filter(m -> needsRemark(m))
                        .toArray(String[]::new);

                if (otherDevices.isEmpty()) {
                    return;
                }

                ApiClient.get(String.format("/api/producer/bluetooth/scale/search?mac_list=%s", String.join(",", macs)), new Callback() {

                    private void onSuccess() {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.body() == null) {
                            return;
                        }

                        try {
                            // Expects {"data":[{"mac":...,"remark":...}]}. A missing field throws
                            // and stops the loop, but entries stored before that point stay in the
                            // map.
                            JSONArray items = new JSONObject(response.body().string()).getJSONArray("data");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject data = items.optJSONObject(i);
                                String mac = data.getString("mac");
                                String remark = data.getString("remark");
                                remarks.put(mac.toUpperCase(), remark);
                            }
                            // Adapter notifications have to run on the main thread, while this
                            // callback is not guaranteed to.
                            runOnUiThread(this::onSuccess);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Header row that shows a group's title.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(IdRes.groupTitle);
            }

            public void bind(String title) {
                titleView.setText(title);
            }
        }

        /**
         * Adds up header plus size for each group until the position falls inside one. With group
         * sizes 1 and 3, position 4 is past 0..1 and lands in 2..5, which is group 1. Returns -1
         * past the end.
         */
        private int getGroupIndex(int position) {
            int currentPosition = 0;
            for (int i = 0; i < groups.size(); i++) {
                DeviceGroup group = groups.get(i);
                if (position < currentPosition + 1 + group.getDevices().size()) {
                    return i;
                }
                currentPosition += 1 + group.getDevices().size(); // 表头 + 子项数量
            }
            return -1;
        }

        /**
         * Uses the same walk as getGroupIndex, minus the header. With sizes 1 and 3, position 4
         * gives 4-2-1=1. A header position gives -1.
         */
        private int getChildIndex(int position) {
            int currentPosition = 0;
            for (int i = 0; i < groups.size(); i++) {
                DeviceGroup group = groups.get(i);
                if (position < currentPosition + 1 + group.getDevices().size()) {
                    return position - currentPosition - 1;
                }
                currentPosition += 1 + group.getDevices().size();
            }
            return -1;
        }

        /**
         * Only the discovered devices are removed; the local group is kept.
         */
        public void clear() {
            otherGroup.clear();
            refresh();
        }

        /**
         * Devices without a name, the local device and devices already listed, as judged by
         * isSameDevice, are skipped.
         */
        public void addDevice(BluetoothDevice bluetoothDevice) {
            if (TextUtils.isEmpty(bluetoothDevice.getName())) {
                return;
            }

            DeviceInfo device = new DeviceInfo(bluetoothDevice);
            if (device.isSameDevice(localDevice)) {
                //相同设备，不添加
                return;
            }

            if (!otherGroup.containsDevice(device)) {
                otherGroup.add(device);
                otherGroup.sortDevices();
                refresh();
                // The timer is restarted for each new device, so a burst of finds leads to a
                // single remark lookup 500 ms after the last one.
                if (scanTimer != null) {
                    scanTimer.cancel();
                }

                scanTimer = new Timer();
                scanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        queryRemarks();
                    }
                }, 500);
            }
        }

        /**
         * Listeners are attached once and read the device field, which bind replaces, so a
         * recycled holder acts on the device it currently shows.
         */
        class DeviceViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            TextView remarkView;
            LinearLayout editArea;
            TextView nameView;
            TextView macView;
            Button actionButton;
            TextView statusView;
            DeviceInfo device;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(IdRes.remarkLayout);
                remarkView = itemView.findViewById(IdRes.remarkText);
                editArea = itemView.findViewById(IdRes.contentArea);
                nameView = itemView.findViewById(IdRes.nameText);
                macView = itemView.findViewById(IdRes.macText);
                actionButton = itemView.findViewById(IdRes.editButton);
                statusView = itemView.findViewById(IdRes.statusText);

                Log.i("BluetoothScanner", "init device holder");
                // The edit button and the remark row open the remark dialog, while the content
                // area starts a connection.
                actionButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        showEditDialog(device);
                    }
                });

                itemLayout.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        showEditDialog(device);
                    }
                });

                editArea.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        connectDevice(device);
                    }
                });
            }

            /**
             * A remark from the server map takes priority over the device's own. A remark equal to
             * the device name is cleared: with no map entry and name and remark both "Scale", the
             * remark becomes "" and the remark row is hidden.
             */
            public void bind(DeviceInfo device) {
                //更新备注的显示。备注显示有2种，一种是普通设备，另一种是绑定过设备
                String remark = remarks.getOrDefault(device.getMac().toUpperCase(), "");
                if (TextUtils.isEmpty(remark)) {
                    remark = device.getRemark();
                }
                if (remark.equals(device.getName())) {
                    remark = "";
                }

                if (!TextUtils.isEmpty(device.getName())) {
                    nameView.setText(device.getName());
                } else {
                    nameView.setText("unknown device");
                }
                statusView.setVisibility(View.GONE);
                // For the manager's current device, the status shows only while it is connected,
                // and its stored remark is kept in step with the one shown.
                if (device.isSameDevice(BluetoothScaleManager.getInstance().getCurrentDevice())) {
                    //判断是否连接上
                    statusView.setVisibility(BluetoothScaleManager.getInstance().isConnected() ? View.VISIBLE : View.GONE);
                    BluetoothScaleManager.getInstance().getCurrentDevice().setRemark(remark);
                }
                actionButton.setVisibility(device.isConfigurable() ? View.VISIBLE : View.GONE);
                itemLayout.setVisibility(!TextUtils.isEmpty(remark) ? View.VISIBLE : View.GONE);
                remarkView.setText(remark);
                macView.setText(device.getMac().toUpperCase());
                // The shown remark is written back to the device, so the edit dialog opens with
                // the same text.
                device.setRemark(remark);
                this.device = device;
            }
        }

        /**
         * Every group adds a header even when it is empty, so the "other" header appears before
         * any device is found.
         */
        @Override
        public int getItemCount() {
            int count = 0;
            for (DeviceGroup group : groups) {
                count += group.getDevices().size() + 1; // 每个组的表头也算一个
            }
            return count;
        }

        /**
         * Returns header type 0 only where the position equals a group's starting offset. Every
         * other position is device type 1.
         */
        @Override
        public int getItemViewType(int position) {
            // 确定当前 position 是否是表头
            int currentPosition = 0;
            for (int i = 0; i < groups.size(); i++) {
                DeviceGroup group = groups.get(i);
                if (position == currentPosition) {
                    return 0; // 表头
                }
                currentPosition += 1 + group.getDevices().size(); // 表头 + 子项数量
            }
            return 1; // 子项
        }


        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The holder class follows from getItemViewType, so header positions never reach the
            // device branch.
            if (holder instanceof HeaderViewHolder) {
                int groupIndex = getGroupIndex(position);
                ((HeaderViewHolder) holder).bind(
                        groups.get(groupIndex).getTitle());
            } else {
                int groupIndex = getGroupIndex(position);
                int childIndex = getChildIndex(position);
                ((DeviceViewHolder) holder).bind(
                        groups.get(groupIndex).getDevices().get(childIndex));
            }
        }

        // 创建 ViewHolder
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 is the header layout; every other type gets a device row.
            if (viewType == 0) {
                // 创建表头 ViewHolder
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.groupHeader, parent, false);
                return new HeaderViewHolder(view);
            } else {
                // 创建子项 ViewHolder
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.deviceItem, parent, false);
                return new DeviceViewHolder(view);
            }
        }
    }
}
