/*
 * Connects to a Bluetooth scale through one process-wide instance and turns the scale's text
 * stream into WeightData for registered Android Handlers. Subscribing to the Observable from
 * connect runs connectIfIdle, which hands connectSocket to a one-thread executor. On success,
 * startReading schedules readData on that same executor. readData collects GBK text and picks a
 * frame format once with detectMode. It then parses with that format each cycle and keeps the
 * unparsed tail for the next read. state, socket, inputStream and lastWeight are shared between
 * caller threads and the executor, and disconnect resets them all.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.DeviceInfo;
import history.DeviceRecorder;
import lombok.Getter;
import io.reactivex.rxjava3.core.Emitter;
import io.reactivex.rxjava3.core.Observable;
import model.WeightData;

public class BluetoothScaleManager {
    /**
     * The instance is created when getInstance first touches this holder class, so JVM class
     * initialization makes the creation happen once across threads.
     */
    private abstract static class InstanceHolder {
        public static BluetoothScaleManager instance = new BluetoothScaleManager();
    }
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * A single worker thread runs connectSocket and every scheduled readData, so a connection
     * attempt and a read never run at the same time.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private DeviceInfo currentDevice;
    /**
     * CopyOnWriteArrayList lets the notify loops on the executor thread iterate a snapshot while
     * other threads register or unregister.
     */
    private final CopyOnWriteArrayList<Handler> handlers = new CopyOnWriteArrayList<>();
    private ScheduledFuture readTask = null;
    /**
     * 0 when idle, 1 while a connection is being made, 2 once the socket is connected; set from
     * caller threads and from the executor thread.
     */
    @Getter private int state = 0;
    /**
     * Parser mode from detectMode (1, 3, 4, 13 or 99), or -1 until it has been found; reset at the
     * start of each connection.
     */
    private int detectedMode = -1; //待识别
    /**
     * Replaced with a new object on each parse rather than changed in place, and reset to an empty
     * WeightData on connect and disconnect.
     */
    private WeightData lastWeight = new WeightData();
    private BluetoothSocket socket = null;
    private InputStream inputStream = null;

    /**
     * One field of the gross/tare/net frame: spaces, a named number with its optional minus, one
     * whitespace, a unit, then \r\n. Each call adds three numbered groups (value, decimal part,
     * unit).
     */
    private String namedGroupPattern(String name) {
        // For example " 12.5 kg\r\n" gives 12.5 in the named group and kg as the unit; exactly one
        // whitespace character may stand before the unit.
        return String.format("\\s*(?<%s>-?\\d*(\\.\\d*)?)\\s(g|kg|斤)\\r\\n", name);
    }
    // 每行一个数字, 以 \r\n 结尾
    private ParseResult parseWeightLine(String data) {
        // Every part before \r\n is optional, so a bare \r\n also matches.
        String pattern = "(\\d*(\\.\\d+)?\\r\\n)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(data);
        WeightData weight = new WeightData();
        int lastMatchEnd = 0;
        // Each match replaces weight, so only the last line in the buffer counts, and rest is what
        // follows it. For "00006\r\n00003\r\n00" the weight comes from "00003" and rest is "00".
        // With no match, the whole input comes back as rest.
        while (m.find()) {
            String weightStr = m.group(1);
            if (weightStr == null) continue;
            lastMatchEnd = m.end(1);
            weight = WeightData.parse(weightStr.trim());
        }
        return new ParseResult(weight, data.substring(lastMatchEnd));
    }
    // 复合重量: G 毛重 T 皮重 N 净重
    private ParseResult parseGrossTareNet(String data) {
        // Group 1 is the whole frame, and each namedGroupPattern adds three groups. Gross, tare
        // and net therefore land in groups 2, 5 and 8, with their units in 4, 7 and 10.
        String pattern = String.format("(G%sT%sN%s)",
                namedGroupPattern("gross"), namedGroupPattern("tare"), namedGroupPattern("net"));
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(data);
        WeightData weight = new WeightData();
        int lastMatchEnd = 0;
        while (m.find()) {
            String gross = m.group(2);
            String tare = m.group(5);
            String net = m.group(8);
            // Only the gross field's unit is kept for the whole reading.
            String unit = m.group(4);
            lastMatchEnd = m.end(1);
            if (gross == null || tare == null || net == null) continue;
            weight = new WeightData(gross.trim(), tare.trim(), net.trim());
            weight.setUnit(unit);
        }
        return new ParseResult(weight, data.substring(lastMatchEnd));
    }
    // 两个 = 之间的倒序重量
    private ParseResult parseReversedWeight(String data) {
        // The sign is accepted after the digits because the text is reversed before parsing:
        // "=05.21-=" gives group "05.21-", which becomes "-12.50".
        String pattern = "=(\\d*(\\.\\d+)?(\\+|\\-)?)=";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(data);
        WeightData weight = new WeightData();
        int lastMatchEnd = 0;
        while (m.find()) {
            String weightStr = m.group(1);
            if (weightStr == null) continue;
            // m.end(1) stops before the closing '=', so rest begins with that '='.
            lastMatchEnd = m.end(1);
            String reversed = new StringBuffer(weightStr).reverse().toString();
            weight = WeightData.parse(reversed.trim());
        }
        return new ParseResult(weight, data.substring(lastMatchEnd));
    }
    // 带符号和单位的重量, 以 \r\n 结尾
    private ParseResult parseSignedWeightUnit(String data) {
        // All parts before \r\n are optional, so a bare \r\n matches too. Group 2 is the signed
        // number and group 5 the unit, null when none was sent; "-1.5 kg\r\n" gives -1.5 and kg.
        String pattern = "(((\\+|\\-)?\\d*(\\.\\d+)?)\\s*(g|kg|斤)?\\r\\n)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(data);
        WeightData weight = new WeightData();
        int lastMatchEnd = 0;
        while (m.find()) {
            String weightStr = m.group(2);
            String unit = m.group(5);
            if (weightStr == null) continue;
            lastMatchEnd = m.end(1);
            weight = WeightData.parse(weightStr.trim());
            weight.setUnit(unit);
        }
        return new ParseResult(weight, data.substring(lastMatchEnd));
    }
    // 带符号和单位的重量, 以 \n 结尾
    private ParseResult parseSignedWeightNewline(String data) {
        // This form requires at least one digit and allows spaces between sign and digits. Because
        // \s* can absorb a \r, lines ending in \r\n match as well. trim only strips the ends, so
        // "+ 3" keeps its inner space.
        String pattern = "(((\\+|\\-)?\\s*\\d+(\\.\\d+)?)\\s*(g|kg|斤)?\\n)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(data);
        WeightData weight = new WeightData();
        int lastMatchEnd = 0;
        while (m.find()) {
            String weightStr = m.group(2);
            String unit = m.group(5);
            if (weightStr == null) continue;
            lastMatchEnd = m.end(1);
            weight = WeightData.parse(weightStr.trim());
            weight.setUnit(unit);
        }
        return new ParseResult(weight, data.substring(lastMatchEnd));
    }

    /**
     * With mode -1 the parsers are tried in a fixed order and the first valid weight wins. If none
     * is valid, -1 falls through to the switch default. Any mode other than 1, 3, 4, 13 or 99
     * returns the single-argument ParseResult built from the untouched data.
     */
    private ParseResult parseByMode(String data, int mode) {
        if (mode == -1) {
            ParseResult weightLine = parseWeightLine(data);
            if (weightLine.weight.isValid()) return weightLine;
            ParseResult reversedWeight = parseReversedWeight(data);
            if (reversedWeight.weight.isValid()) return reversedWeight;
            ParseResult signedWeightUnit = parseSignedWeightUnit(data);
            if (signedWeightUnit.weight.isValid()) return signedWeightUnit;
            ParseResult grossTareNet = parseGrossTareNet(data);
            if (grossTareNet.weight.isValid()) return grossTareNet;
            ParseResult signedWeightNewline = parseSignedWeightNewline(data);
            if (signedWeightNewline.weight.isValid()) return signedWeightNewline;
        }
        
        switch (mode) {
            case 1: return parseWeightLine(data);
            case 3: return parseReversedWeight(data);
            case 4: return parseSignedWeightUnit(data);
            case 13: return parseGrossTareNet(data);
            case 99: return parseSignedWeightNewline(data);
            default: return new ParseResult(data);
        }
    }
    private Observable connectAsync(DeviceInfo deviceInfo) {
        // Observable.create defers the work: nothing connects until subscription, and each
        // subscriber triggers its own connectIfIdle call.
        return Observable.create(emitter -> connectIfIdle(deviceInfo, emitter));
    }
    public void unregisterHandler(Handler handler) {
        if (!handlers.contains(handler)) return;
        handlers.remove(handler);
    }
    public void registerHandler(Handler handler) {
        // A handler already present is not added again, so it gets each message once.
        if (handlers.contains(handler)) return;
        handlers.add(handler);
    }
    /**
     * Sends code what with the device to every handler; the catch wraps the whole loop, so an
     * exception from one handler ends delivery to the handlers after it.
     */
    private void notifyStateChange(int what, DeviceInfo currentDevice) {
        if (handlers.isEmpty()) return;
        try {
            handlers.forEach(item -> {
                sendStateMessage(what, currentDevice, item);
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * A null weight sends nothing, but invalid weights are still delivered as code 8345.
     */
    private void notifyWeight(WeightData weight) {
        if (handlers.isEmpty()) return;
        if (weight == null)
            return;
        try {
            handlers.forEach(item -> {
                sendWeightMessage(weight, item);
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no stream there is no open socket, so nothing is scheduled. The buffer is created here
     * once per connection, so unparsed text does not carry over from an earlier scale. With a
     * fixed delay, each read starts 100 ms after the previous one finishes.
     */
    private void startReading() {
        if (inputStream == null)
            return;
        Log.i("BluetoothScale", "start read data");
        AtomicReference<String> buf = new AtomicReference<>("");
        readTask = executor.scheduleWithFixedDelay(() -> readData(buf), 100, 100, TimeUnit.MILLISECONDS);
    }
    private Boolean isLastWeightValid() {
        return lastWeight.isValid();
    }
    /**
     * Polls callable every 100 ms until it returns true or the deadline passes, and exceptions
     * count as false. With seconds 3 the deadline is now plus 3000 ms, which allows roughly 30
     * polls.
     */
    private boolean waitUntil(Callable<Boolean> callable, long seconds) {
        long expired = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < expired) {
            Boolean result = false;
            try {
                result = callable.call();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (result) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Blocks the calling thread for up to 3 seconds while readData works toward a valid weight,
     * then reports validity at that moment.
     */
    public boolean checkDataValid() {
        Log.i("BluetoothScale", "start check parse data valid");
        waitUntil(this::isLastWeightValid, 3);
        Log.i("BluetoothScale", "parse data valid: " + lastWeight.isValid());
        return lastWeight.isValid();
    }
    /**
     * Runs on the executor thread. On success it sends code 20633, passes the address to
     * DeviceRecorder.record, starts reading and emits true. An IOException sends 24729 and calls
     * disconnect, which also sends 16537 and sets state to 0; the subscriber then gets an error.
     */
    private void connectSocket(DeviceInfo deviceInfo, Emitter emitter) {
        detectedMode = -1; //重置识别模式
        lastWeight = new WeightData(); // a read still under way when the last scale was disconnected ends before this
        BluetoothDevice device = deviceInfo.getDevice();
        try {
            currentDevice = deviceInfo;
            state = 1;
            notifyStateChange(12441, deviceInfo);

            Log.i("BluetoothScale", "start create socket");
            socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid); // 获取蓝牙 socket
            if (socket != null) {
                Log.i("BluetoothScale", "start connect socket");
                // BluetoothSocket.connect blocks until the link is made or fails.
                socket.connect();   // 创建蓝牙链接
                inputStream = socket.getInputStream();
                state = 2;

                notifyStateChange(20633, deviceInfo);
                DeviceRecorder.record(device.getAddress());
                Log.i("BluetoothScale", "start read thread");
                // The first read is scheduled on this same executor, so it cannot start before
                // this method returns.
                startReading();
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
        }
        catch (IOException e) {
            Log.i("BluetoothScale", "create socket error: " + e);
            e.printStackTrace();
            notifyStateChange(24729, deviceInfo);
            disconnect();
        }
        emitter.onError(new Exception("Socket连接失败"));
        emitter.onComplete();
    }
    /**
     * A connection that is in progress or already open emits false and completes. state becomes 1
     * here, so a second subscription before the executor runs is refused too.
     */
    private synchronized void connectIfIdle(DeviceInfo deviceInfo, Emitter emitter) {
        Log.i("BluetoothScale", "current state " + state);
        if (state == 1 || state == 2) {
            emitter.onNext(false);
            emitter.onComplete();
            return;
        }
        Log.i("BluetoothScale", "start schedule create socket");
        state = 1;
        executor.execute(() -> connectSocket(deviceInfo, emitter));
    }

    /**
     * Returns an Observable of false, with no connection attempt, when the device is null, a
     * connection is under way, or a connection is already open. If the open connection is to a
     * different address, it disconnects but still emits false, so the caller must call connect
     * again to reach the new device.
     */
    public Observable<Boolean> connect(DeviceInfo deviceInfo) {
        Log.i("BluetoothScale", "start connect");
        if (deviceInfo == null || state == 1)
            return Observable.just(false);

        if (isConnected())
        {
            if (!currentDevice.getDevice().getAddress().equals(deviceInfo.getDevice().getAddress())) {
                disconnect();
            }
            return Observable.just(false);
        }
        Log.i("BluetoothScale", "start connect: " + deviceInfo.getDevice().getAddress());
        return connectAsync(deviceInfo);
    }

    /**
     * Handlers get code 16537 while currentDevice is still set. The read task is cancelled with
     * interruption before the socket is closed. Socket and stream are then cleared, so isConnected
     * and startReading see no connection. Any exception is printed and state stays 0.
     */
    public void disconnect() {
        Log.i("BluetoothScale", "start disconnect");
        try {
            if (currentDevice != null)
                notifyStateChange(16537, currentDevice);

            currentDevice = null;
            state = 0;
            lastWeight = new WeightData();

            if (readTask != null) {
                readTask.cancel(true);
                readTask = null;
            }

            if (socket != null) {
                socket.close();
                socket = null;
                inputStream = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            state = 0;
        }
    }
    private static void sendStateMessage(int what, DeviceInfo device, Handler handler) {
        // Handler.sendMessage queues the message, so each listener handles it on its handler's own
        // thread.
        Message message = new Message();
        message.what = what;
        message.obj = device;
        handler.sendMessage(message);
    }

    private static void sendWeightMessage(WeightData weight, Handler handler) {
        Message message = new Message();
        message.what = 8345;
        message.obj = weight;
        handler.sendMessage(message);
    }
    /**
     * Reads up to 1024 bytes, decodes them as GBK and appends them to buf. Once buf passes 50
     * characters with no mode known, detectMode picks one. From then on, each cycle parses with
     * that mode, keeps only the unparsed tail, and stores and broadcasts the weight. Any
     * exception, including a failed read, disconnects.
     */
    private void readData(AtomicReference<String> buf) {
        byte[] msg_buffer = new byte[1024];
        try {
            int len = this.inputStream.read(msg_buffer);
            String data = new String(msg_buffer, 0, len, Charset.forName("GBK"));
            buf.set(buf.get() + data);

            // Until a mode is found, buf keeps growing and nothing is parsed.
            if (detectedMode == -1 && buf.get().length() > 50) //收集50长度后识别解析模式
                detectedMode = detectMode(buf.get());
            if (detectedMode != -1) {
                ParseResult result = parseByMode(buf.get(), detectedMode);
                // Keeping the tail lets a frame split across two reads be completed on the next
                // cycle.
                buf.set(result.rest);

                lastWeight = result.weight;
                notifyWeight(lastWeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
            disconnect();
        }
    }
    /**
     * Returns the first mode whose parser consumed input, judged by rest being shorter than data
     * rather than by validity. Gross/tare/net is tried first because its frames hold \r\n-ended
     * numbers that the later line patterns would also match. Returns -1 when nothing matches, so
     * readData tries again with more data.
     */
    private int detectMode(String data) {
        ParseResult result = parseGrossTareNet(data);
        if (result.rest.length() != data.length())
            return 13;

        result = parseSignedWeightUnit(data);
        if (result.rest.length() != data.length())
            return 4;

        result = parseReversedWeight(data);
        if (result.rest.length() != data.length())
            return 3;
        //只能识别简单的重量格式
        //示例
        //3\r\n
        //00006\r\n
        //00003\r\n
        //00008\r\n
        //00006\r\n
        result = parseWeightLine(data);
        if (result.rest.length() != data.length())
            return 1;

        result = parseSignedWeightNewline(data);
        if (result.rest.length() != data.length())
            return 99;

        return -1;
    }
    public DeviceInfo getCurrentDevice() {
        return currentDevice;
    }
    public WeightData getLastWeight() {
        // A stored but invalid weight is replaced by a newly built default WeightData.
        if (lastWeight.isValid())
            return lastWeight;
        return new WeightData();
    }
    public boolean isConnected() {
        // Needs both state 2 and a non-null socket.
        return getState() == 2 && socket != null;
    }
    public static BluetoothScaleManager getInstance() {
        return InstanceHolder.instance;
    }
}
