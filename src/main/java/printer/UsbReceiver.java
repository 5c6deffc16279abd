/*
 * Handles USB attach and detach broadcasts for one UsbPrinter. On attach it shows a toast and, if
 * no port is open, subscribes to setTarget(null) to scan and connect, showing a second toast when
 * true is emitted. On detach it shows a toast and calls prepare, which closes the shared port.
 */
package printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

class UsbReceiver extends BroadcastReceiver {
    final UsbPrinter usbPrinter;
    UsbReceiver(UsbPrinter usbPrinter) {
        this.usbPrinter = usbPrinter;
    }
    private static void  showConnectedToast(Context context, Boolean connected) {
        if (connected) {
            Toast.makeText(context, "USB连接成功", Toast.LENGTH_SHORT).show();
        }
    }
    private void disconnect(Throwable t) {
        this.usbPrinter.prepare();
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            Toast.makeText(context, "USB设备已接入", Toast.LENGTH_SHORT).show();
            if (!PrinterManager.getInstance().isConnected()) {
                // A connect error calls prepare and closes any port, so a later attach can start
                // over.
                this.usbPrinter.setTarget(null).subscribe(
                        (connected  -> showConnectedToast(context, (Boolean) connected)),
                        t -> disconnect((Throwable) t)
                );
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            Toast.makeText(context, "USB设备已拔出", Toast.LENGTH_SHORT).show();
            this.usbPrinter.prepare();
        }
    }
}
