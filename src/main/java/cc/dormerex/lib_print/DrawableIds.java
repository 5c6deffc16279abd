/*
 * Static icon drawable ids, filled from generated resources when the class loads, for the device
 * list rows.
 */
package cc.dormerex.lib_print;

public abstract class DrawableIds {
    public static int defaultIcon, classicIcon, imagingIcon;

    static {
        defaultIcon = R.drawable.defaulticon;
        imagingIcon = R.drawable.imagingicon;
        classicIcon = R.drawable.bluetoothicon;
    }
}
