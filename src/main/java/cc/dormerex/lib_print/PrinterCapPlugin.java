/*
 * Bridges web-side printer calls to native printer ports. Each printer method reads a type from
 * the call, gets the matching port from the shared PrinterManager, and resolves or rejects the
 * call from that port's reactive result. load() hands the activity to the manager before any
 * method runs, and resume events ask the manager to restore the current port's long connection.
 * The location methods only report or open the system location settings and do not touch any port.
 */
package cc.dormerex.lib_print;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.printer.PrintJob;
import app.printer.PrinterPort;
import app.printer.PrinterTarget;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import java.util.HashMap;

import types.PrintCommand;
import types.PrinterType;

import util.LocationUtils;

@Keep
@CapacitorPlugin(
  name = "Printer"
)
public class PrinterCapPlugin extends Plugin {

  /**
   * Keep-alive value given to a print job when the call omits keepAlive.
   */
  private static final int DEFAULT_KEEP_ALIVE = 2000;

  /**
   * Maps the call's type string to a PrinterType with no fallback. On an unknown or missing type
   * the call is already rejected and null comes back, so every caller must return at once without
   * settling the call again. A successful lookup also makes that port the manager's current one.
   */
  private PrinterPort getPrinter(PluginCall call) {
    String type = call.getString("type");
    PrinterType printerType = PrinterType.fromString(type, null);
    if (printerType != null) {
      return PrinterManager.getInstance().getPrinter(printerType);
    } else {
      call.reject("请传入正确的打印机类型");
    }
    return null;
  }

  @PluginMethod
  @Keep
  public void connect(PluginCall call) {
    PrinterPort printer = getPrinter(call);
    if (printer == null) return;
    String mac = call.optString("mac", "");
    // The empty-string default reaches PrinterTarget unchanged when no mac is passed. The call
    // settles only when the connect result emits or fails.
    printer.connect(new PrinterTarget(mac))
      .subscribe(
        value -> call.resolve(),
        err -> call.reject(err.toString())
      );
  }

  @PluginMethod
  @Keep
  public void disconnect(PluginCall call) {
    PrinterPort printer = getPrinter(call);
    if (printer == null) return;
    // Resolves right after asking to disconnect, without waiting for any outcome.
    printer.disconnect();
    call.resolve();
  }

  @PluginMethod
  @Keep
  public void getLocationService(PluginCall call) {
    // The result is returned under the key providerEnabled.
    Boolean isOpen = LocationUtils.isLocationEnabled(getContext());
    JSObject jsObject = new JSObject();
    jsObject.put("providerEnabled", isOpen);
    call.resolve(jsObject);
  }

  @Override
  protected void handleOnDestroy() {
    super.handleOnDestroy();
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    PrinterManager.getInstance().onResume();
  }

  @Override
  public void load() {
    super.load();
    // Passes the activity to the shared manager, which builds its launcher and permission helpers
    // from it. Passing the same activity again does nothing inside init.
    PrinterManager.getInstance().init(getActivity());
  }

  @PluginMethod(returnType = "none")
  @Keep
  public void openLocationService(PluginCall call) {
    Intent callGPSSettingIntent = new Intent();
    callGPSSettingIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    // Opens the system location source settings screen; nothing is sent back on the call.
    getActivity().startActivity(callGPSSettingIntent);
  }

  @PluginMethod()
  @SuppressLint("CheckResult")
  @Keep
  public void print(PluginCall call) {
    PrinterPort printer = getPrinter(call);
    if (printer == null) return;
    String content = call.optString("content", "");
    // An unknown or missing command falls back to ESC. A port of the brand-specific type then
    // overrides it with that type's own command set.
    PrintCommand command = PrintCommand.fromString(call.getString("command"), PrintCommand.ESC);
    if (printer.type == PrinterType.SUNMI) {
      command = PrintCommand.SUNMI;
    }
    // Read from the key covertGBK, defaulting to false.
    Boolean convertGbk = call.optBoolean("covertGBK", false);
    String mac = call.optString("mac", "");
    Integer keepAlive = call.optInt("keepAlive", DEFAULT_KEEP_ALIVE);
    // Falls back to the default again if optInt still yields null.
    if (keepAlive == null) keepAlive = DEFAULT_KEEP_ALIVE;
    // Content is checked only after the port lookup, so a bad type is reported before missing
    // content.
    if (content == null || TextUtils.isEmpty(content)) {
      call.reject("请传入打印内容");
      return;
    }

    PrintJob job = new PrintJob(mac, content, command, convertGbk, keepAlive);
    printer.print(job)
      .subscribe(
        v -> call.resolve(),
        err -> {
          call.reject(err.toString());

        }
      );


  }

  @PluginMethod
  @Keep
  public void scan(PluginCall call) {
    PrinterPort printer = getPrinter(call);
    if (printer == null) return;
    // queryStatus yields a map. An empty map means no device was picked and the call is rejected.
    // Otherwise mac, name, remark, model and command are copied onto the result.
    printer.queryStatus()
      .subscribe(
        result -> {
          HashMap<String, ?> res = (HashMap<String, ?>) result;
          if (res.isEmpty()) {
            call.reject("请选择打印设备");
            return;
          }
          JSObject jsObject = new JSObject();
          jsObject.put("mac", res.get("mac"));
          jsObject.put("name", res.get("name"));
          jsObject.put("remark", res.get("remark"));
          jsObject.put("model", res.get("model"));
          jsObject.put("command", res.get("command"));
          call.resolve(jsObject);
        },
        err -> call.reject(err.toString())
      );
  }
}
