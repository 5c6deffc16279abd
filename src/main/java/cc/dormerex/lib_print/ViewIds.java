/*
 * View ids for the device list screen and its rows, copied from generated resources when the class
 * loads.
 */
package cc.dormerex.lib_print;

public abstract class ViewIds {
    public static int deviceListId, iconViewId, nameTextId, addressTextId, progressViewId, buttonViewId;

    static {
        deviceListId = R.id.device_list;
        progressViewId = R.id.progress;
        buttonViewId = R.id.button;
        iconViewId = R.id.icon_view;
        nameTextId = R.id.mac_model;
        addressTextId = R.id.address;
    }
}
