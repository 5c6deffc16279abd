/*
 * USB printer driver. setTarget returns an Observable that, on subscription, picks an attached USB
 * device from a fixed id list and asks PrinterManager to connect to it. A UsbConnectCallback
 * forwards the outcome of that connect to the subscriber. prepare disconnects the shared port,
 * isReady reports whether it is open, and sendData writes through it. release registers a
 * UsbReceiver for attach and detach broadcasts.
 */
package printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import permission.PermissionRequester;

import app.printer.PrinterDriver;

import launcher.ActivityLauncher;

import app.printer.PrinterTarget;

import errors.PrinterException;

import app.config.PortConfig;

import io.reactivex.rxjava3.core.Emitter;
import io.reactivex.rxjava3.core.Observable;

import app.common.ConnectionType;

public class UsbPrinter extends PrinterDriver {

    UsbManager usbManager;
    private UsbDevice usbDevice;
    private BroadcastReceiver usbReceiver = new UsbReceiver(this);
    public UsbPrinter(AppCompatActivity activity, PermissionRequester requester, ActivityLauncher launcher) {
        super(activity, requester, launcher);
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Both ids must match one of eleven pairs. For example, vendor 0x6868 passes only with
     * products 0x0100 through 0x0600.
     */
    private boolean isSupportedDevice(UsbDevice device) {
        int pid = device.getProductId();
        int vid = device.getVendorId();

        if (vid == 0x8866 && pid == 0x0100) {
            return true;
        }
        if (vid == 0x0471 && pid == 0x0055) {
            return true;
        }
        if (vid == 0x1A86 && pid == 0x7584) {
            return true;
        }
        if (vid == 0x6868 && pid == 0x0200) {
            return true;
        }
        if (vid == 0x6868 && pid == 0x0100) {
            return true;
        }
        if (vid == 0x6868 && pid == 0x0300) {
            return true;
        }
        if (vid == 0x6868 && pid == 0x0400) {
            return true;
        }
        if (vid == 0x6868 && pid == 0x0500) {
            return true;
        }
        if (vid == 0x6868 && pid == 0x0600) {
            return true;
        }
        if (vid == 0x0483 && pid == 0x5720) {
            return true;
        }
        if (vid == 0x067B && pid == 0x2305) {
            return true;
        }
        return false;
    }

    private void connectDevice(PrinterTarget target, Emitter emitter) {
        // Reset first so that a device from an earlier scan is not reused. Only the first
        // supported device in the map's iteration order is taken.
        this.usbDevice = null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (isSupportedDevice(device)) {
                this.usbDevice = device;
                break;
            }
        }
        if (usbDevice != null) {

            // The protocol comes from the target when one is given. UsbReceiver passes a null
            // target, which leaves the protocol null.
            PortConfig config = new PortConfig.Builder()
                    .context(activity.getApplicationContext())
                    .connectionType(ConnectionType.USB)
                    .usbDevice(usbDevice)
                    .protocol(target == null ? null : target.getProtocol())
                    .listener(new UsbConnectCallback(this, emitter))
                    .build();
            // The emitter is not completed here; the UsbConnectCallback completes it once the port
            // reports back.
            PrinterManager.getInstance().connect(config);
        } else {
            // With no matching device, the subscriber gets an error at once and no connect is
            // attempted.
            emitter.onError(new PrinterException("未找到usb打印机"));
            emitter.onComplete();
        }
    }

    @Override
    public Observable prepare() {
        PrinterManager.getInstance().disconnect();
        return Observable.just(true);
    }

    @Override
    public void release() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // From API 33 the receiver is registered with an explicit RECEIVER_EXPORTED flag; earlier
        // versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            // 低版本使用原方法
            activity.registerReceiver(usbReceiver, filter);
        }
    }

    @Override
    public Boolean isReady() {
        return PrinterManager.getInstance().isConnected();
    }

    @Override
    public Observable setTarget(PrinterTarget target) {
        super.setTarget(target);
        // Nothing runs until subscription, and each subscriber starts its own scan and connect.
        return Observable.create(emitter -> {
            connectDevice(target, emitter);
        });
    }

    @Override
    public Observable sendData(byte[] data) {
        boolean result = false;
        // When no port is open, false is emitted instead of an error. Exceptions from sending
        // become Observable.error.
        if (PrinterManager.getInstance().isConnected()) {
            try {
                result = PrinterManager.getInstance().sendData(data);
            } catch (Exception e) {
                return Observable.error(e);
            }
        }
        return Observable.just(result);
    }
}
