/*
 * Lists nearby 2.4 GHz SSIDs and lets the user send one SSID and password to a printer over TCP.
 * onCreate builds the list and calls startWifiScan, which registers ScanReceiver; the receiver
 * reads getWifiManager and refills the list through getAdapter. Tapping a row opens a password
 * dialog. Confirming runs configWifi on a thread pool, which connects to the hotspot address
 * stored in PrinterPrefs. A toast then reports the outcome on the UI thread, and the activity
 * finishes on success. The receiver is registered at most once, guarded by receiverRegistered, and
 * unregistered in onDestroy.
 */
package cc.dormerex.lib_print.printer.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import cc.dormerex.lib_print.LayoutIds;
import cc.dormerex.lib_print.ViewIds;
import config.WifiConfigurer;
import connection.TcpConnection;
import app.thread.ThreadPool;
import prefs.PrinterPrefs;
import statusbar.StatusBarHelper;

public class WirelessPrinterSettingsActivity extends AppCompatActivity {
    private WifiListAdapter adapter;
    private WifiManager wifiManager;
    RecyclerView recyclerView;
    private boolean receiverRegistered = false;

    /**
     * Built at field initialisation with this activity, so it can reach the activity's accessors
     * once registered.
     */
    private BroadcastReceiver scanReceiver =
            new ScanReceiver(this);

    public static void start(AppCompatActivity activity) {
        Intent intent = new Intent(activity, WirelessPrinterSettingsActivity.class);
        activity.startActivity(intent);
    }

    class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.SsidViewHolder> {
        List<String> ssids = new ArrayList();

        class SsidViewHolder extends RecyclerView.ViewHolder {
            TextView ssidView;
            /**
             * Set on each bind; because holders are reused, the dialog and password callback use
             * whichever SSID was bound last.
             */
            String ssid;

            SsidViewHolder(ViewGroup parent, int viewType) {
                super(createItemView(parent, viewType));
                // The text view is looked up once per holder, so this id must exist in the layout
                // createItemView inflates.
                ssidView = itemView.findViewById(ViewIds.progressViewId);

                itemView.setOnClickListener(view -> onItemClick(view));
            }

            /** 点击列表中的 ssid 后，弹出进行配置 */
            private void onItemClick(View v) {
                showPasswordDialog();
            }

            void setSsid(String ssid) {
                this.ssid = ssid;
                ssidView.setText(ssid);
            }

            void showPasswordDialog() {
                // The password field is found in the inflated dialog layout and must be a
                // TextInputEditText, or the assignment's cast fails.
                View dialogView = getLayoutInflater().inflate(LayoutIds.footerLayout, null);
                TextInputEditText passwordEdit = dialogView.findViewById(ViewIds.buttonViewId);
                AlertDialog.Builder dialog =
                        new AlertDialog.Builder(WirelessPrinterSettingsActivity.this);
                dialog.setTitle(String.format("请确认 [%s] 的密码", ssid));
                dialog.setView(dialogView);
                // Only a positive button is set; dismissing the dialog any other way starts no
                // configuration.
                dialog.setPositiveButton(
                        "确认",
                        (dialogInterface, which) -> onPasswordConfirmed(passwordEdit, dialogInterface, which));
                dialog.show();
            }

            private void onPasswordConfirmed(
                    TextInputEditText passwordEdit, DialogInterface dialog, int which) {
                // The password is passed on as typed, including an empty string.
                String password = passwordEdit.getText().toString();
                startConfigureWifi(ssid, password);
            }
        }

        @Override
        public SsidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SsidViewHolder(parent, viewType);
        }

        /**
         * Drops null and empty SSIDs and keeps duplicates. For example, ["A", "", null, "B"]
         * becomes ["A", "B"]. The new list replaces the old one whole, and notifyDataSetChanged
         * redraws every row.
         */
        public void setSsids(List<String> ssids) {
            List<String> validSsids = new ArrayList();
            for (String ssid : ssids) {
                if (ssid == null || ssid.isEmpty()) {
                    continue;
                }
                validSsids.add(ssid);
            }
            this.ssids = validSsids;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return ssids == null ? 0 : ssids.size();
        }

        @Override
        public void onBindViewHolder(SsidViewHolder holder, int position) {
            holder.setSsid(ssids.get(position));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.secondaryLayout);
        setTitle("无线打印机 WIFI 设置");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        StatusBarHelper.getInstance().configureWindow(getWindow(), false);

        // The service is obtained through the application context rather than the activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        recyclerView = findViewById(ViewIds.deviceListId);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new WifiListAdapter();
        recyclerView.setAdapter(adapter);

        startWifiScan();
    }

    private void startWifiScan() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        // The scan is started before the receiver is registered on the first call; results are
        // read only when a later broadcast arrives.
        wifiManager.startScan();
        if (!receiverRegistered) {
            // From API 33 the overload taking an export flag is used; older versions take only the
            // filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                        scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
            // Marks registration so repeated calls don't register twice and onDestroy knows to
            // unregister.
            receiverRegistered = true;
        }
    }

    private void startConfigureWifi(String ssid, String password) {
        // configWifi does socket I/O, which must not run on the main thread, so it runs on the
        // shared pool.
        ThreadPool.getInstance()
                .execute(
                        () -> {
                            boolean result = configWifi(ssid, password);

                            // The toast is posted to the UI thread, while finish is called
                            // straight from the worker thread right after posting.
                            runOnUiThread(() -> showWifiSettingResult(result));

                            if (result) {
                                finish();
                            }
                        });
    }

    private void showWifiSettingResult(boolean result) {
        String messageBase = "打印机 WIFI 设置成功，请装回打印纸";
        if (!result) {
            messageBase = "打印机 WIFI 设置失败，请确认手机已连接到打印机热点，而不是您本地的 WIFI 网络";
        }
        Toast.makeText(
                        WirelessPrinterSettingsActivity.this,
                        messageBase,
                        Toast.LENGTH_SHORT)
                .show();
    }

    /** 配置打印机 WIFI */
    private boolean configWifi(String ssid, String password) {
        // 配置 WIFI 时，必须连接到打印机发出来的热点
        TcpConnection connection = new TcpConnection();
        WifiConfigurer configurer = new WifiConfigurer();
        configurer.setConnection(connection);
        // The printer's address on its hotspot comes from the settings; the timeout is fixed.
        // Connect failure returns false before configure is tried.
        String[] hotspot = PrinterPrefs.getHotspotAddress(this).split(":");
        if (!connection.connect(hotspot[0], Integer.parseInt(hotspot[1]), 4000, WirelessPrinterSettingsActivity.this)) {
            // 连接打印机失败
            return false;
        }
        // The configure outcome is held so the connection can be closed before returning it.
        boolean configured = configurer.configure(ssid, password);
        connection.close();
        return configured;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if startWifiScan registered, and clears the flag to match.
        if (receiverRegistered) {
            unregisterReceiver(scanReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes the activity, and the item is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static because it needs only the parent. attachToRoot is false, because RecyclerView
     * attaches item views itself.
     */
    static View createItemView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.emptyLayout, parent, false);
    }

    /**
     * Accessor read by ScanReceiver when a broadcast arrives.
     */
    WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * Accessor through which ScanReceiver replaces the SSID list.
     */
    WifiListAdapter getAdapter() {
        return adapter;
    }

}
