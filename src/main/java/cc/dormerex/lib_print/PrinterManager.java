/*
 * Process-wide holder for the current activity, its launcher and permission helpers, and one
 * PrinterPort per printer type, created lazily with this manager passed in. Every lookup through
 * getPrinter also marks that port as current, and onResume asks only the current port to restore
 * its long connection. init chooses a port type from the device brand, creates it through
 * getPrinter, and calls release on it.
 */
package cc.dormerex.lib_print;

import launcher.ActivityLauncher;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import app.printer.PrinterPort;

import permission.PermissionRequester;

import java.util.HashMap;
import java.util.Map;

import types.PrinterType;

public class PrinterManager {

  public AppCompatActivity currentActivity;
  public ActivityLauncher activityLauncher;
  public PermissionRequester permissionRequester;
  private PrinterPort currentPrinter = null;


  private static PrinterManager INSTANCE;

  public static PrinterManager getInstance() {
    if (INSTANCE == null) {
      synchronized (PrinterManager.class) {
        if (INSTANCE == null) {
          INSTANCE = new PrinterManager();
        }
      }
    }
    return INSTANCE;
  }

  private static void handleResumeResult(Boolean v) {
  }


  /**
   * The reconnect result is ignored, and errors are only printed.
   */
  public void onResume() {
    PrinterPort printer = this.currentPrinter;
    if (printer != null) {
      printer.reconnectLongConnect()
        .subscribe(
          v -> handleResumeResult((Boolean) v),
          err -> ((Throwable) err).printStackTrace()
        );
    }
  }

  private final Map<PrinterType, PrinterPort> printers = new HashMap<>();

  public PrinterPort getPrinter(PrinterType type) {
    PrinterPort printer = printers.get(type);
    if (printer == null) {
      printer = new PrinterPort(this, type);
      printers.put(type, printer);
    }
    this.currentPrinter = printer;
    return printer;
  }

  public void init(AppCompatActivity activity) {
    // Repeat calls with the same activity return early, so the helpers are built once per
    // activity.
    if(currentActivity == activity)return;
    currentActivity = activity;
    this.permissionRequester = new PermissionRequester(this.currentActivity);
    this.activityLauncher = new ActivityLauncher(this.currentActivity);
    if(Build.BRAND.equalsIgnoreCase("sunmi")){
      // A brand string match picks the brand-specific port; every other device gets the USB port.
      // Either way it becomes the current port.
      getPrinter(PrinterType.SUNMI).release();
    }else{
      getPrinter(PrinterType.USB).release();
    }
  }
}
