/*
 * Static getters and setters over one private preferences file, one key per value. Writes use
 * apply, so they return before reaching disk, but a later read in the process already sees them.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings: the web kernel chosen at start, the privacy consent and the producer
 * server address chosen in the server dialog (read back by ServerUrl).
 */
public abstract class PreferenceStore {
    private static final String PREFS_NAME = "producer_settings";
    private static final String KEY_KERNEL = "kernel";
    private static final String KEY_PRIVACY_PRODUCER = "privacy_producer";
    private static final String KEY_MODE_PRODUCER = "mode_producer";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * UNKNOWN until a kernel has been stored.
     */
    public static WebEngine getKernel(Context context) {
        // valueOf throws IllegalArgumentException if the stored text names no WebEngine constant.
        return WebEngine.valueOf(prefs(context).getString(KEY_KERNEL, WebEngine.UNKNOWN.name()));
    }

    public static void setKernel(Context context, WebEngine kernel) {
        prefs(context).edit().putString(KEY_KERNEL, kernel.name()).apply();
    }

    public static boolean getPrivacyProducer(Context context) {
        return prefs(context).getBoolean(KEY_PRIVACY_PRODUCER, false);
    }

    public static void setPrivacyProducer(Context context, boolean agreed) {
        prefs(context).edit().putBoolean(KEY_PRIVACY_PRODUCER, agreed).apply();
    }

    /**
     * Null until a server has been chosen.
     */
    static String getModeProducer(Context context) {
        return prefs(context).getString(KEY_MODE_PRODUCER, null);
    }

    public static void setModeProducer(Context context, String baseUrl) {
        // A null baseUrl removes the key, so getModeProducer returns null again.
        prefs(context).edit().putString(KEY_MODE_PRODUCER, baseUrl).apply();
    }
}
