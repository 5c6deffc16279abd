package storage;

public abstract class SystemProperties {
    public static String readSystemProperty(String propertyName) {
        try {
            System.clearProperty(propertyName);
        } catch (Throwable ignored) {
        }

        // Always returns an empty string, so SystemConfig.readConfig always falls back to its file
        // store.
        return "";
    }

    public static void clearSystemProperty(String key, String value) {
        try {
            System.clearProperty(key);
        } catch (Throwable ignored) {
        }
    }
}
