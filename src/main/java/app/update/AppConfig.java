/*
 * Singleton that init fills with the application context and a debug flag; both stay null and
 * false until init runs.
 */
package app.update;

import android.content.Context;

/**
 * Process-wide app settings, set once the main screen knows which server it uses.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    private Context context;
    private boolean debug;

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * debug is true on a custom server.
     */
    public void init(Context context, boolean debug) {
        // Keeping the application context, not the caller's, avoids holding on to an Activity
        // after it is destroyed.
        this.context = context.getApplicationContext();
        this.debug = debug;
    }
}
