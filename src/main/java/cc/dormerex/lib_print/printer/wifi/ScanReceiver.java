/*
 * Receives Wi-Fi scan-result broadcasts and keeps only results whose frequency lies strictly
 * between 2400 and 2500. It collects their SSIDs into one list and hands it to the owning
 * activity's adapter on the main thread. Errors in that pipeline are dropped.
 */
package cc.dormerex.lib_print.printer.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

class ScanReceiver extends BroadcastReceiver {

    private final WirelessPrinterSettingsActivity activity;

    ScanReceiver(WirelessPrinterSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // toList emits a single list once every scan result has been filtered, so the adapter is
        // replaced once per broadcast rather than per network.
        Observable.fromIterable(activity.getWifiManager().getScanResults())
                .filter(this::isPrinterBand)
                .map(ScanReceiver::getSsid)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateScanResults,
                        ScanReceiver::ignoreError);
    }

    private void updateScanResults(List<String> ssids) {
        activity.getAdapter().setSsids(ssids);
    }

    private boolean isPrinterBand(ScanResult result) {
        // 仅保留 2.4 GHz 频段
        return result.frequency > 2400 && result.frequency < 2500;
    }

    private static String getSsid(ScanResult result) {
        return result.SSID;
    }

    /**
     * Because errors are swallowed, a failed pass leaves the adapter showing the previous list.
     */
    private static void ignoreError(Throwable t) {
        // do nothing
    }
}
