/*
 * Exposes layout resource ids as static fields, assigned once at class load; the scanner screen
 * reads its activity and row layouts from here.
 */
package cc.dormerex.lib_print;

public abstract class LayoutIds {
    public static int activityLayout;
    public static int emptyLayout, secondaryLayout, footerLayout, deviceItemLayout;

    static {
        activityLayout = R.layout.activate_bluetooth;
        emptyLayout = R.layout.empty;
        secondaryLayout = R.layout.list_secondary_item;
        footerLayout = R.layout.footer;
        deviceItemLayout = R.layout.device_item;
    }
}
