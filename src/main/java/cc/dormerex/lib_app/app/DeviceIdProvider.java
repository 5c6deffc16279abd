/*
 * Holds one process-wide device ID source set through setSource; getDeviceId queries it on each
 * call and returns an empty string when none is set.
 */
package cc.dormerex.lib_app.app;

public abstract class DeviceIdProvider {

    private static DeviceIdSource source;

    public static String getDeviceId() {
        if(source != null)
            return source.fetchDeviceId();

        return "";
    }
    public static void setSource(DeviceIdSource s) {
        source = s;
    }

    public static abstract class DeviceIdSource {
        protected abstract String fetchDeviceId();
    }
}
