/*
 * Holds string resource ids as mutable static ints.
 */
package cc.dormerex.lib_weight;

public abstract class StringRes {

    public static int bluetoothUnavailable = 2131820703;

    public static int scanTitle = 2131820919;
}
