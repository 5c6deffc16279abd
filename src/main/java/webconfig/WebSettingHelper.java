/*
 * Thin calls on the web view's settings object. Zoom is read and written straight through. The day
 * or night choice is applied with whichever darkening switches the running Android version has.
 */
package webconfig;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebSettings;

import com.tencent.smtt.sdk.WebView;

/**
 * The page's text zoom and day or night look, read and set on the web view's settings. Call it on
 * the main thread.
 */
public class WebSettingHelper {

    /**
     * Everything it sets lives in the web view's own settings, so it keeps nothing of the screen.
     */
    public WebSettingHelper(Activity activity) {
    }

    /**
     * In percent: 100 is the page's own size.
     */
    public int getTextZoom(WebView webView) {
        return webView.getSettings().getTextZoom();
    }

    public void setTextZoom(WebView webView, int textZoom) {
        // Example: 150 draws text at one and a half times the page's size.
        webView.getSettings().setTextZoom(textZoom);
    }

    /**
     * Night darkens the page (force dark up to Android 12, algorithmic darkening from Android 13);
     * day shows it as it is. Android 9 and older have neither.
     */
    public void setDayOrNight(WebView webView, boolean isDay) {
        WebSettings settings = webView.getSettings();
        // On Android 13 and later both blocks run, so both switches are set the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(!isDay);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setForceDark(isDay ? WebSettings.FORCE_DARK_OFF : WebSettings.FORCE_DARK_ON);
        }
    }
}
