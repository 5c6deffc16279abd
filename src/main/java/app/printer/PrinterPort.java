/*
 * Wraps the single PrinterDriver chosen by PrinterType and runs each print as one RxJava chain.
 * The chain checks readiness and disconnects if the job's address differs from the current target.
 * It then checks readiness again, connects with up to two attempts, sends the encoded bytes, and
 * schedules a delayed disconnect. The writing flag turns away overlapping prints until the chain
 * finishes or fails. longConnect records jobs with delay -1, so that reconnectLongConnect can
 * restore the link later. The Handler holds the delayed disconnect, which each new print cancels;
 * it only disconnects the two Bluetooth types.
 */
package app.printer;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_print.PrinterManager;

import io.sentry.Sentry;

import java.util.concurrent.TimeUnit;

import app.bluetooth2.BluetoothPrinter;

import printer.UsbPrinter;

import wifi.WifiPrinter;

import app.common.ConnectionType;

import errors.PrinterException;

import types.PrinterType;

import ui.ProgressToast;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import service.ConnectionTask;

import permission.PermissionRequester;
import launcher.ActivityLauncher;

public class PrinterPort {
    public PrinterType type;
    /**
     * Set by writeJob and cleared only by onConnectError for a PrinterException;
     * reconnectLongConnect does nothing while it is false.
     */
    boolean longConnect = false;
    /**
     * Set in print and cleared in scheduleDisconnect or onPrintError, so it spans the whole
     * asynchronous chain.
     */
    volatile boolean writing = false;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the toast
     * dismissal and the delayed disconnect run there.
     */
    private final Handler handler = new Handler();
    private final PrinterManager manager;
    // 具体的打印实现类，根据连接方式不同具有不同的实现类，抽象类
    private PrinterDriver driver;

    public PrinterPort(PrinterManager manager, PrinterType type) {
        this.manager = manager;
        AppCompatActivity activity = manager.currentActivity;
        PermissionRequester requester = manager.permissionRequester;
        ActivityLauncher launcher = manager.activityLauncher;
        this.type = type;
        // Both Bluetooth types share BluetoothPrinter and differ only in the ConnectionType they
        // pass.
        switch (type) {
            case LOWER_BLUETOOTH:
                this.driver = new BluetoothPrinter(activity, requester, launcher, ConnectionType.BLE_BLUETOOTH);
                break;
            case CLASSIC_BLUETOOTH:
                this.driver = new BluetoothPrinter(activity, requester, launcher, ConnectionType.BLUETOOTH);
                break;
            case WIFI:
                this.driver = new WifiPrinter(activity, requester, launcher);
                break;
            case USB:
                this.driver = new UsbPrinter(activity, requester, launcher);
                break;
            case SUNMI:
                this.driver = new ConnectionTask(activity, requester, launcher);
                break;
        }
    }

    // 未就绪时连接，最多尝试两次
    private ObservableSource connectIfNeeded(PrintJob job, Boolean ready) {
        if (!ready) {
            ProgressToast.show(this.driver.activity, "连接中...");
            // The job itself is the connect target, and it gets two attempts.
            return this.connectWithRetry(job, 2);
        } else {
            return Observable.just(true);
        }
    }

    // 打印机异常时取消长连接
    private ObservableSource onConnectError(Throwable throwable) {
        if (throwable instanceof PrinterException) {
            this.longConnect = false;
        }
        return Observable.error(throwable);
    }

    // 连接情况检验
    private ObservableSource connectAndHandleError(Boolean ready) {
        if (ready) {
            return Observable.just(true);
        }
        // Connects to the driver's last stored target with a single attempt, so a connection error
        // is not retried.
        return this.connectWithRetry(this.driver.target, 1).onErrorResumeNext((error) -> {
            return PrinterPort.this.onConnectError((Throwable) error);
        });
    }

    // 连接驱动
    private synchronized Observable connectWithRetry(PrinterTarget target, int retry) {
        // setTarget emits whether this attempt connected. For example, with retry 2 and a first
        // result of false, retryOnFailure recurses with retry 1, and a second false is emitted as
        // false. Completion without a value maps to an empty Observable.
        Log.i("PrinterPort", "start connect");
        // The error mapper takes this attempt's error only; a retried attempt's error passes on.
        return this.driver.setTarget(target).flatMap((connected) -> {
            return retryOnFailure(retry, target, (Boolean) connected);
        }, (error) -> {
            return this.retryOnError(retry, target, (Throwable) error);
        }, Observable::empty);
    }

    // 多次尝试连接
    private ObservableSource retryOnFailure(int currentRetry, PrinterTarget target, Boolean connected) {
        // Once connected is true, or on the last attempt, the result passes through unchanged.
        if (!connected && currentRetry > 1) {
            return this.connectWithRetry(target, currentRetry - 1);
        } else {
            return Observable.just(connected);
        }
    }

    // 重新连接
    private ObservableSource retryOnError(int currentRetry, PrinterTarget target, Throwable throwable) {
        // A PrinterException fails at once with no retry; other errors retry while more than one
        // attempt remains.
        if (!(throwable instanceof PrinterException) && currentRetry > 1) {
            return this.connectWithRetry(target, currentRetry - 1);
        } else {
            Log.i("PrinterPort", String.format("connect error: %s", throwable.toString()));
            return Observable.error(throwable);
        }
    }

    // 连接失败时提示
    private ObservableSource logConnectResult(Boolean connected) {
        // Only a failed connection shows a message; the Boolean is re-emitted unchanged.
        if (!connected) {
            ProgressToast.showMessage(this.driver.activity, "连接失败", 2000);
        }
        return Observable.just(connected);
    }

    // 提示连接错误
    private ObservableSource logConnectError(Throwable throwable) {
        ProgressToast.showMessage(this.driver.activity, "连接失败：" + throwable.getMessage(), 2000);
        return Observable.error(throwable);
    }

    // 检查准备状态
    private ObservableSource checkReady(Boolean status) {
        // Ignores the incoming status and asks the driver again, because reconnectIfTargetChanged
        // may just have disconnected it.
        return Observable.just(this.driver.isReady());
    }

    // 安排定时断开
    private final Runnable delayedDisconnect = this::disconnectIfNeeded;

    // 蓝牙连接时断开
    private void disconnectIfNeeded() {
        // Wi-Fi, USB and SUNMI connections are left open after a job.
        if (this.type == PrinterType.CLASSIC_BLUETOOTH || this.type == PrinterType.LOWER_BLUETOOTH) {
            this.disconnect();
        }
    }

    // 执行打印操作
    private ObservableSource writeJob(PrintJob job, Boolean status) {
        // Long-connection mode turns on only when the status is true and the job asked for delay
        // -1; it is never turned off here.
        if (status && !this.longConnect && job.delay == -1) {
            this.longConnect = true;
        }
        // encode runs twice here: once for the logged length and once for the bytes that are sent.
        Log.i("PrinterPort", "start write " + job.encode().length);
        ProgressToast.show(this.driver.activity, "打印中...");
        return this.driver.sendData(job.encode());
    }

    // 调度断开连接
    private ObservableSource scheduleDisconnect(PrintJob job, Boolean status) {
        // For example, with delay 5000 the toast closes after 1 second and Bluetooth disconnects
        // after 5 seconds, unless another print removes the callback first.
        this.writing = false;
        this.handler.postDelayed(ProgressToast::dismiss, 1000);
        this.handler.postDelayed(this.delayedDisconnect, job.getDelay());
        return Observable.just(status);
    }

    // 错误处理
    private ObservableSource onPrintError(PrintJob job, Throwable throwable) {
        // The job content goes to Sentry as a message on every failure; only errors other than
        // PrinterException are also sent as exceptions.
        throwable.printStackTrace();
        Sentry.captureMessage(job.content);
        if (!(throwable instanceof PrinterException)) {
            Sentry.captureException(throwable);
        }
        this.writing = false;
        ProgressToast.showMessage(this.driver.activity, String.format("打印失败：%s", throwable.getMessage()), 2000);
        // The disconnect is scheduled on failure too, so a failed job still releases a Bluetooth
        // link after its delay.
        this.handler.postDelayed(this.delayedDisconnect, job.getDelay());
        return Observable.error(throwable);
    }

    // 验证打印目标
    private ObservableSource reconnectIfTargetChanged(PrintJob job, Boolean status) {
        // For example, with a current target of "A" and a job for "B", it disconnects and waits 1
        // second. If the current target has an empty address, it counts as the same target and no
        // disconnect happens.
        if (status && this.driver.target != null && !this.driver.target.isSameAs(job)) {
            return this.disconnect().delay(1L, TimeUnit.SECONDS);
        } else {
            return Observable.just(status);
        }
    }

    // 根据打印任务进行打印
    public synchronized Observable print(PrintJob job) {
        // Null or empty content emits false without setting writing or cancelling a pending
        // disconnect.
        if (TextUtils.isEmpty(job.content)) {
            return Observable.just(false);
        }
        Log.i("PrinterPort", "start print " + this.type);
        if (this.writing) {
            return Observable.just(false);
        }

        this.writing = true;
        // Cancelling the pending disconnect lets a connection left open by the previous job be
        // reused.
        this.handler.removeCallbacks(this.delayedDisconnect);

        // Any error in any stage reaches onPrintError, which clears writing and re-emits the
        // error.
        return Observable.just(this.driver.isReady()).flatMap((result) -> reconnectIfTargetChanged(job, (Boolean) result)).flatMap((result) -> checkReady((Boolean) result)).flatMap((result) -> connectIfNeeded(job, (Boolean) result)).flatMap((result) -> writeJob(job, (Boolean) result)).flatMap((result) -> scheduleDisconnect(job, (Boolean) result)).onErrorResumeNext((error) -> onPrintError(job, (Throwable) error));
    }

    // 长连接模式下重新连接
    public synchronized Observable reconnectLongConnect() {
        // Needs both a stored target and long-connection mode; otherwise it emits false.
        if (this.driver.target != null && this.longConnect) {
            Log.i("PrinterPort", "reconnect when long connect");
            return Observable.just(this.driver.isReady()).flatMap((ready) -> connectAndHandleError((Boolean) ready));
        }
        return Observable.just(false);
    }

    // 查询状态信息
    public synchronized Observable queryStatus() {
        return this.driver.queryInfo();
    }

    // 打印连接
    public synchronized Observable connect(PrinterTarget target) {
        ProgressToast.show(this.driver.activity, "连接中...");
        // Single attempt. A failure is shown to the user for two seconds.
        return this.connectWithRetry(target, 1).flatMap((connected) -> {
            return this.logConnectResult((Boolean) connected);
        }).onErrorResumeNext((error) -> {
            return this.logConnectError((Throwable) error);
        });
    }

    // 断开连接
    public synchronized Observable disconnect() {
        Log.i("PrinterPort", "start disconnect");
        // Disconnecting is the driver's prepare call.
        return this.driver.prepare();
    }

    // 释放
    public void release() {
        this.driver.release();
    }
}
