package storage;

public abstract class SystemProperties {
    public static String readSystemProperty(String propertyName) {
        try {
            return System.getProperty(propertyName, "");
        } catch (Throwable ignored) {
        }

        // A property that can't be read gives an empty string, as an unset one does, so
        // SystemConfig.readConfig falls back to its file store.
        return "";
    }

    public static void setSystemProperty(String key, String value) {
        try {
            System.setProperty(key, value);
        } catch (Throwable ignored) {
        }
    }
}
