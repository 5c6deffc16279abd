/*
 * Turns port events into one RxJava Emitter for a single connect attempt. Success emits true and
 * disconnect emits false, each followed by onComplete. Failure sends a PrinterException to
 * onError. Connecting, timeout and incoming data emit nothing.
 */
package printer;

import errors.PrinterException;

import app.config.PortConfig;

import io.reactivex.rxjava3.core.Emitter;

import app.common.PortListener;

class UsbConnectCallback implements PortListener {
  final UsbPrinter usbPrinter;
  final Emitter emitter;
  UsbConnectCallback(UsbPrinter usbPrinter, Emitter emitter) {
    this.usbPrinter = usbPrinter;
    this.emitter = emitter;
  }

  @Override
  public void onConnectFailed() {
      this.emitter.onError(new PrinterException("连接失败，请重启打印机"));
      this.emitter.onComplete();
  }

  @Override
  public void onConnecting() {
   
  }

  @Override
  public void onConnected(PortConfig config) {
    this.emitter.onNext(true);
    this.emitter.onComplete();
  }

  @Override
  public void onTimeout() {

  }

  @Override
  public void onDataReceived(byte[] data) {

  }

  @Override
  public void onDisconnected() {
     this.emitter.onNext(false);
     this.emitter.onComplete();
  }
}
