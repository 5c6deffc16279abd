/*
 * Reads the serial port as a file. setDevice, or connect through it, opens the port; readWeight
 * polls what has arrived and keeps the newest reading. disconnect drops the port, the buffer and
 * the reading, and resume reopens the port after a read failure. These fields are shared state,
 * guarded by synchronizing on the handler, so a port chosen in scan's result cannot change them in
 * the middle of a read.
 */
package zqeb;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_weight.core.zq.ZqebBalanceActivity;

import handler.WeightHandler;
import launcher.ActivityLauncher;
import model.DeviceInfo;
import model.WeightData;
import permission.PermissionRequester;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.rxjava3.core.Observable;

/**
 * The ZQEB balance: it sends its weight over a serial port, one reading a line (a signed number
 * and an optional unit, such as "+0012.345kg\r\n"). The port is the "mac" the page passes, or the
 * one typed on ZqebBalanceActivity; it stays open until disconnect. Each readWeight takes the
 * lines that came since the last one.
 */
public class ZqebHandler extends WeightHandler {
    /**
     * find is not anchored, so text before a number, such as a status prefix, is skipped. "-0.5
     * 斤\n" gives number "-0.5" and unit "斤", and "12\r\n" gives "12" with no unit.
     */
    private static final Pattern READING = Pattern.compile("([+-]?\\d+(\\.\\d+)?)\\s*(g|kg|斤)?\\r?\\n");
    private String serialPort;
    private InputStream input;
    /**
     * Text received after the last complete reading, kept for the next poll.
     */
    private String buffer = "";
    private WeightData lastWeight = new WeightData();

    public ZqebHandler(AppCompatActivity activity, PermissionRequester permissionRequester, ActivityLauncher activityLauncher) {
        super(activity, permissionRequester, activityLauncher);
    }

    private void open() {
        try {
            // Any failure to open, including a missing port, leaves input null, and isConnected
            // reports that as not connected.
            input = new FileInputStream(serialPort);
        } catch (IOException e) {
            e.printStackTrace();
            input = null;
        }
    }

    /**
     * Records the port and opens it, closing the one open before.
     */
    @Override
    public synchronized void setDevice(String port) {
        super.setDevice(port);
        // Must run before the port is stored, because disconnect clears serialPort.
        disconnect();
        serialPort = port;
        open();
    }

    @Override
    public Observable<Boolean> connect(DeviceInfo deviceInfo) {
        setDevice(deviceInfo.getMac());
        // The port opens synchronously, so this emits whether the open worked.
        return Observable.just(isConnected());
    }

    private void close() {
        // Unlike disconnect, keeps serialPort, the buffer and the last reading, so resume can
        // reopen the same port.
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            input = null;
        }
    }

    @Override
    public synchronized void disconnect() {
        close();
        serialPort = null;
        buffer = "";
        lastWeight = new WeightData();
    }

    @Override
    public synchronized boolean isConnected() {
        return input != null;
    }

    /**
     * The last complete line read; a read error closes the port.
     */
    @Override
    public synchronized WeightData readWeight() {
        if (input == null) {
            return new WeightData();
        }
        try {
            // Takes only what available() reports as waiting. With nothing waiting, the array is
            // empty and read gives 0; a -1 at end of stream is treated as 0 below.
            byte[] bytes = new byte[input.available()];
            int len = input.read(bytes);
            buffer += new String(bytes, 0, Math.max(len, 0), Charset.forName("GBK"));
            Matcher m = READING.matcher(buffer);
            int lastMatchEnd = 0;
            // Each match overwrites lastWeight, so the newest complete line wins.
            // "+1.0kg\r\n+1.2kg\r\n+1.3" leaves the reading from "+1.2kg" and keeps "+1.3" for the
            // next poll.
            while (m.find()) {
                lastWeight = WeightData.parse(m.group(1));
                lastWeight.setUnit(m.group(3));
                lastMatchEnd = m.end();
            }
            // Unmatched text before the last match is dropped. With no match at all, the whole
            // buffer is kept.
            buffer = buffer.substring(lastMatchEnd);
        } catch (IOException e) {
            e.printStackTrace();
            close();
        }
        return lastWeight;
    }

    /**
     * Opens ZqebBalanceActivity, where the user types the port (starting from the one recorded);
     * the port typed is set and emitted as mac. Leaving the screen emits an empty map.
     */
    @Override
    public Observable<Map<String, String>> scan(DeviceInfo device) {
        // The page's call runs on the bridge's thread; the activity's result registry is used on
        // the main thread.
        return Observable.create(emitter -> activity.runOnUiThread(() -> activityLauncher.launchForResult(new Intent(activity, ZqebBalanceActivity.class), result -> {
            Map<String, String> map = new HashMap<>();
            // A cancelled screen, or a result without data, leaves the recorded port as it was.
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                String port = result.getData().getStringExtra("EXTRAS_ZQ_PORT");
                setDevice(port);
                map.put("mac", port);
            }
            emitter.onNext(map);
            emitter.onComplete();
        })));
    }

    /**
     * Opens the port in use again when it was closed by a read error.
     */
    @Override
    public synchronized void resume() {
        if (input == null && !TextUtils.isEmpty(serialPort)) {
            open();
        }
    }
}
