/*
 * Picks the server base URL from the stored choice, with a fixed production address as fallback,
 * and derives from it a custom-server flag and the host.
 */
package app.update;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The producer server in use: the one stored by PreferenceStore.setModeProducer, else production.
 */
public abstract class ServerUrl {
    private static final String PRODUCTION = "https://prod.company.example";
    private static final String TEST = "https://staging.company-dev.example";

    public static String getBaseUrl(Context context) {
        String baseUrl = PreferenceStore.getModeProducer(context);
        // An empty stored string also counts as unset.
        return TextUtils.isEmpty(baseUrl) ? PRODUCTION : baseUrl;
    }

    /**
     * True for any server other than production and test.
     */
    public static boolean isCustomUrl(Context context) {
        String baseUrl = getBaseUrl(context);
        // The comparison is on exact text, so the same server written with a trailing slash counts
        // as custom.
        return !PRODUCTION.equals(baseUrl) && !TEST.equals(baseUrl);
    }

    public static String getHost(Context context) {
        // getHost returns null when the base URL has no scheme and authority.
        return Uri.parse(getBaseUrl(context)).getHost();
    }
}
