/*
 * String resource ids for the scanner screen's title and its no-Bluetooth warning, set at class
 * load.
 */
package cc.dormerex.lib_print;

public abstract class StringIds {
    public static int activityTitle, noBluetoothMessage;

    static {
        noBluetoothMessage = R.string.warning_no_bluetooth_on_device;
        activityTitle = R.string.select_device;
    }
}
