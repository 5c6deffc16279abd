/*
 * Keeps a config value in two places, a JVM system property and a file under .SystemConfig in
 * ConfigFileStore.
 */
package storage;

import java.io.File;

import android.text.TextUtils;

public abstract class SystemConfig {
    public static String readConfig(String configKey) {
        String result = "";
        try {
            result = SystemProperties.readSystemProperty(configKey);
        } catch (Throwable ignored) {
        }
        // An unset or unreadable property comes back empty, so the file is the fallback; e.g. key
        // x is read from .SystemConfig/x.
        return TextUtils.isEmpty(result) ? ConfigFileStore.read(".SystemConfig" + File.separator + configKey) : result;
    }

    public static void writeConfig(String key, String value) {
        try {
            SystemProperties.setSystemProperty(key, value);
        } catch (Throwable ignored) {
        }
        // Setting the property is always attempted, but the file is written only when the store
        // reports that it can write.
        if (ConfigFileStore.canWrite()) {
            String configFile = ".SystemConfig" + File.separator + key;
            ConfigFileStore.write(configFile, value);
        }
    }
}
