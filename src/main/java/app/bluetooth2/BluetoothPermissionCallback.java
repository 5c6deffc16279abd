/*
 * Bridges a permission request back into an RxJava emitter. On grant it marks the owning
 * BluetoothPrinter as permitted and emits true; on denial it emits a PrinterException, so
 * whenReady's chain either continues or fails.
 */
package app.bluetooth2;

import androidx.annotation.NonNull;

import errors.PrinterException;
import permission.PermissionRequester;

import io.reactivex.rxjava3.core.Emitter;

class BluetoothPermissionCallback implements PermissionRequester.PermissionCallback {

    @NonNull
    final Emitter emitter;
    @NonNull
    final BluetoothPrinter printer;

    BluetoothPermissionCallback(@NonNull BluetoothPrinter printer, @NonNull Emitter emitter) {
        this.printer = printer;
        this.emitter = emitter;
    }

    @Override
    public boolean onDenied() {
        this.emitter.onError(new PrinterException("请打开蓝牙权限"));
        this.emitter.onComplete();
        return false;
    }

    @Override
    public void onSuccess() {
        // Cached so later checkBluetoothPermission calls return true without prompting again.
        BluetoothPrinter.setPermissionGranted(this.printer, true);

        this.emitter.onNext(true);
        this.emitter.onComplete();
    }
}
