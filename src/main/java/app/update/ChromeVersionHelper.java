/*
 * Reads the major Chrome version from the user agent of a temporary WebView, which is destroyed as
 * soon as the string is read.
 */
package app.update;

import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ChromeVersionHelper {
    public static int getChromeVersion(AppCompatActivity activity) {
        WebView webView = new WebView(activity);
        String userAgent = webView.getSettings().getUserAgentString();
        webView.destroy();

        if (userAgent != null) {
            // Case-insensitive match on "chrome/" plus digits: an agent containing
            // Chrome/120.0.6099 returns 120, while a null agent or no match returns 0.
            Matcher matcher = Pattern.compile("chrome\\/(\\d+)", Pattern.CASE_INSENSITIVE).matcher(userAgent);

            if (matcher.find() && matcher.group(1) != null) {
                String matchResult = matcher.group(1);
                Objects.requireNonNull(matchResult);
                return Integer.parseInt(matchResult);
            }
        }

        return 0;
    }
}
