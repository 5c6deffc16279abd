/*
 * Holds a static flag that starts out true and a settings accessor that always returns null.
 */
package settings;

public abstract class SettingsBase {
    private static boolean enabled = true;
    public static boolean isEnabled(){
        return enabled;
    }
    public static Settings getSettings(){
        return null;
    }
}
