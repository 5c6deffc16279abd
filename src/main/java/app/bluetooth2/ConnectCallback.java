/*
 * Port listener that completes the openPort Observable. A successful connection sends the ESC
 * reset and emits true, and a failed one emits a PrinterException. A lost connection closes the
 * shared port through prepare, while disconnect, timeout and data events are ignored.
 */
package app.bluetooth2;

import androidx.annotation.NonNull;

import app.common.PortListener;
import app.config.PortConfig;
import errors.PrinterException;

import io.reactivex.rxjava3.core.Emitter;

class ConnectCallback implements PortListener {
    @NonNull
    final Emitter emitter;

    @NonNull
    final BluetoothPrinter printer;

    ConnectCallback(@NonNull BluetoothPrinter printer, @NonNull Emitter emitter) {
        this.printer = printer;
        this.emitter = emitter;
    }

    @Override
    public void onConnected(PortConfig config) {
        // Runs before emitting, so ESC printers are reset before setTarget's subscriber sees
        // success.
        PrinterManager.getInstance().sendEscCommand();

        this.emitter.onNext(true);
        this.emitter.onComplete();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onConnectionLost() {
        // 恢复连接状态
        this.printer.prepare();
    }

    @Override
    public void onConnectFailed() {

        this.emitter.onError(new PrinterException("连接失败，请重启打印机"));
        this.emitter.onComplete();
    }

    @Override
    public void onDataReceived(byte[] data) {

    }
}
