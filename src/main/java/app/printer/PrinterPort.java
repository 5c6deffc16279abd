package app.printer;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_print.PrinterManager;

import io.sentry.z2_2;

import java.util.concurrent.TimeUnit;

import app.bluetooth2.BluetoothPrinter;

import printer.UsbPrinter;

import wifi.WifiPrinter;

import protocol.BluetoothMode;

import errors.PrinterException;

import printtypes.ConnectionType;

import ui.ProgressToast;

import oa.c_2;
import oa.f_2;

import service.ConnectionTask;

import permission.PermissionRequester;
import launcher.ActivityLauncher;

public class PrinterPort {
    public ConnectionType type;
    boolean longConnect = false;
    /**
     * Blocks a second print while one is running. It is cleared on both the success and the error
     * path.
     */
    volatile boolean writing = false;
    private final Handler handler = new Handler();
    private final PrinterManager config;
    // 具体的打印实现类，根据连接方式不同具有不同的实现类，抽象类
    private PrinterDriver driver;

    public PrinterPort(PrinterManager config, ConnectionType type) {
        this.config = config;
        AppCompatActivity activity = config.activity;
        PermissionRequester helper = config.permissionRequester;
        ActivityLauncher launcher = config.activityLauncher;
        this.type = type;
        // Any other type leaves driver null.
        switch (type) {
            case LOWER_BLUETOOTH:
                this.driver = new BluetoothPrinter(activity, helper, launcher, BluetoothMode.BLE_BLUETOOTH);
                break;
            case CLASSIC_BLUETOOTH:
                this.driver = new BluetoothPrinter(activity, helper, launcher, BluetoothMode.BLUETOOTH);
                break;
            case WIFI:
                this.driver = new WifiPrinter(activity, helper, launcher);
                break;
            case USB:
                this.driver = new UsbPrinter(activity, helper, launcher);
                break;
            case SUNMI:
                this.driver = new ConnectionTask(activity, helper, launcher);
                break;
        }
    }

    // 未就绪时连接，最多尝试两次
    private f_2 connectIfNeeded(PrintJob job, Boolean ready) {
        if (!ready) {
            ProgressToast.show(this.driver.activity, "连接中...");
            // The job itself is the target, since PrintJob extends PrinterTarget. Up to two
            // attempts are made.
            return this.connectWithRetry(job, 2);
        } else {
            return c_2.z(true);
        }
    }

    // 打印机异常时取消长连接
    private f_2 onConnectError(Throwable throwable) {
        if (throwable instanceof PrinterException) {
            this.longConnect = false;
        }
        return c_2.p(throwable);
    }

    // 连接情况检验
    private f_2 connectAndHandleError(Boolean ready) {
        if (ready) {
            return c_2.z(true);
        }
        // Single attempt against the stored target. A PrinterException turns long-connect mode
        // off.
        return this.connectWithRetry(this.driver.target, 1).D((error) -> {
            return PrinterPort.this.onConnectError((Throwable) error);
        });
    }

    // 连接驱动
    private synchronized c_2 connectWithRetry(PrinterTarget target, int retry) {
        Log.i("PrinterPort", "start connect");
        return this.driver.setTarget(target).s((connected) -> {
            return retryOnFailure(retry, target, (Boolean) connected);
        }).D((error) -> {
            return this.retryOnError(retry, target, (Throwable) error);
        });
    }

    // 多次尝试连接
    private f_2 retryOnFailure(int currentRetry, PrinterTarget target2, Boolean connected) {
        // Counts down. With retry 2, a false result triggers one more attempt, and the second
        // result is returned as-is.
        if (!connected && currentRetry > 1) {
            return this.connectWithRetry(target2, currentRetry - 1);
        } else {
            return c_2.z(connected);
        }
    }

    // 重新连接
    private f_2 retryOnError(int currentRetry, PrinterTarget target, Throwable throwable) {
        // A PrinterException is never retried.
        if (!(throwable instanceof PrinterException) && currentRetry > 1) {
            return this.connectWithRetry(target, currentRetry - 1);
        } else {
            Log.i("PrinterPort", String.format("connect error: %s", throwable.toString()));
            return c_2.p(throwable);
        }
    }

    // 连接失败时提示
    private f_2 logConnectResult(Boolean connected) {
        if (!connected) {
            ProgressToast.showWithDuration(this.driver.activity, "连接失败", 2);
        }
        return c_2.z(connected);
    }

    // 提示连接错误
    private f_2 logConnectError(Throwable throwable) {
        ProgressToast.showWithDuration(this.driver.activity, "连接失败：" + throwable.getMessage(), 2);
        return c_2.p(throwable);
    }

    // 检查准备状态
    private f_2 checkReady(Boolean status) {
        // Ignores status and re-reads readiness, because the previous step may have disconnected.
        return c_2.z(this.driver.isReady());
    }

    // 安排定时断开
    private final Runnable delayedDisconnect = this::disconnectIfNeeded;

    // 蓝牙连接时断开
    private void disconnectIfNeeded() {
        // Only Bluetooth connections are closed by the timer. Other types stay open.
        if (this.type == ConnectionType.CLASSIC_BLUETOOTH || this.type == ConnectionType.LOWER_BLUETOOTH) {
            this.disconnect();
        }
    }

    // 执行打印操作
    private f_2 writeJob(PrintJob job, Boolean status) {
        // A delay of -1 on a ready connection enables long-connect mode, which
        // reconnectLongConnect relies on.
        if (status && !this.longConnect && job.delay == -1) {
            this.longConnect = true;
        }
        Log.i("PrinterPort", "start write " + job.encode().length);
        ProgressToast.show(this.driver.activity, "打印中...");
        return this.driver.sendData(job.encode());
    }

    // 调度断开连接
    private f_2 scheduleDisconnect(PrintJob job, Boolean status) {
        this.writing = false;
        this.handler.postDelayed(ProgressToast::dismiss, 1000);
        // Uses getDelay, so a delay of -1 gives Integer.MAX_VALUE.
        this.handler.postDelayed(this.delayedDisconnect, job.getDelay());
        return c_2.z(status);
    }

    // 错误处理
    private f_2 onPrintError(PrintJob job, Throwable throwable) {
        throwable.printStackTrace();
        z2_2.e(job.content);
        if (!(throwable instanceof PrinterException)) {
            z2_2.h(throwable);
        }
        this.writing = false;
        ProgressToast.showWithDuration(this.driver.activity, String.format("打印失败：%s", throwable.getMessage()), 2000);
        // The disconnect timer is rescheduled on failure too.
        this.handler.postDelayed(this.delayedDisconnect, job.getDelay());
        return c_2.p(throwable);
    }

    // 验证打印目标
    private f_2 reconnectIfTargetChanged(PrintJob job, Boolean status) {
        // An empty current address matches any job, so only a different, set address causes a
        // disconnect.
        if (status && this.driver.target != null && !this.driver.target.isSameAs(job)) {
            return this.disconnect().k(1L, TimeUnit.SECONDS);
        } else {
            return c_2.z(status);
        }
    }

    // 根据打印任务进行打印
    public synchronized c_2 print(PrintJob job) {
        // Checked before writing is set, so rejected jobs lock nothing.
        if (TextUtils.isEmpty(job.content)) {
            return c_2.z(false);
        }
        Log.i("PrinterPort", "start print " + this.type);
        // A print that arrives while another is writing returns false; it is not queued.
        if (this.writing) {
            return c_2.z(false);
        }

        this.writing = true;
        // Cancels a pending disconnect so it cannot fire during this job.
        this.handler.removeCallbacks(this.delayedDisconnect);

        // Order matters: target check, readiness re-read, connect, write, then schedule the
        // disconnect. Any error goes to onPrintError.
        return c_2.z(this.driver.isReady()).s((result) -> reconnectIfTargetChanged(job, (Boolean) result)).s((result) -> checkReady((Boolean) result)).s((result) -> connectIfNeeded(job, (Boolean) result)).s((result) -> writeJob(job, (Boolean) result)).s((result) -> scheduleDisconnect(job, (Boolean) result)).D((error) -> onPrintError(job, (Throwable) error));
    }

    // 长连接模式下重新连接
    public synchronized c_2 reconnectLongConnect() {
        // Only acts when a target was set and long-connect mode is on.
        if (this.driver.target != null && this.longConnect) {
            Log.i("PrinterPort", "reconnect when long connect");
            return c_2.z(this.driver.isReady()).s((ready) -> connectAndHandleError((Boolean) ready));
        }
        return c_2.z(false);
    }

    // 查询状态信息
    public synchronized c_2 queryStatus() {
        return this.driver.queryInfo();
    }

    // 打印连接
    public synchronized c_2 connect(PrinterTarget target) {
        ProgressToast.show(this.driver.activity, "连接中...");
        // Single attempt. A failure is shown to the user for duration 2.
        return this.connectWithRetry(target, 1).s((connected) -> {
            return this.logConnectResult((Boolean) connected);
        }).D((error) -> {
            return this.logConnectError((Throwable) error);
        });
    }

    // 断开连接
    public synchronized c_2 disconnect() {
        Log.i("PrinterPort", "start disconnect");
        // Disconnecting delegates to the driver's prepare.
        return this.driver.prepare();
    }

    // 释放
    public void release() {
        this.driver.release();
    }
}
