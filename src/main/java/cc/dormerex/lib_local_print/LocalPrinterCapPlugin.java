/*
 * Serves two page calls: isConnected answers {usb, sunmi} from PrinterManager's USB state and from
 * whether RemoteServiceConnector holds a bound service, and openWifiSettings opens
 * WirelessPrinterSettingsActivity over the current activity.
 */
package cc.dormerex.lib_local_print;

import androidx.annotation.Keep;

import cc.dormerex.lib_print.printer.wifi.WirelessPrinterSettingsActivity;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import printer.PrinterManager;
import service.RemoteServiceConnector;

/**
 * What the local printers offer that the Printer plugin does not reach: the state of the USB
 * printer port and of the SUNMI printer service, and the screen that sends a Wi-Fi network to a
 * network printer.
 */
@Keep
@CapacitorPlugin(name = "LocalPrinter")
public class LocalPrinterCapPlugin extends Plugin {

    @PluginMethod
    @Keep
    public void isConnected(PluginCall call) {
        JSObject result = new JSObject();
        result.put("usb", PrinterManager.getInstance().isConnected());
        // sunmi is true exactly when the connector's service field is set at the moment of the
        // call.
        result.put("sunmi", RemoteServiceConnector.getInstance().service != null);
        call.resolve(result);
    }

    /**
     * Declared as returning nothing, and the method never resolves the call.
     */
    @PluginMethod(returnType = "none")
    @Keep
    public void openWifiSettings(PluginCall call) {
        WirelessPrinterSettingsActivity.start(getActivity());
    }
}
