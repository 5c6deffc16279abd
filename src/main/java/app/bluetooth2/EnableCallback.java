/*
 * Turns the enable-Bluetooth dialog result into the adapter check's outcome. RESULT_OK emits true
 * so whenReady moves on to location; any other result, such as the user declining, emits a
 * PrinterException that ends the chain.
 */
package app.bluetooth2;

import android.app.Activity;

import androidx.activity.result.ActivityResult;

import errors.PrinterException;
import launcher.ActivityLauncher;

import io.reactivex.rxjava3.core.Emitter;

class EnableCallback implements ActivityLauncher.ResultCallback {

    final Emitter emitter;
    final BluetoothPrinter printer;

    EnableCallback(BluetoothPrinter printer, Emitter emitter) {
        this.printer = printer;
        this.emitter = emitter;
    }

    @Override
    public void onResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            emitter.onNext(true);
        } else {
            emitter.onError(new PrinterException("请打开手机蓝牙"));
        }

        emitter.onComplete();
    }
}
