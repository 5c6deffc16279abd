/*
 * Reads the current font scale from the context's configuration and rounds it to a whole
 * percentage, so that 0.85 becomes 85.
 */
package display;

import android.content.Context;

public class TextZoomUtils {
    /**
     * The system's font size as a web text zoom in percent: font scale 1.15 gives 115.
     */
    public static int getSystemTextZoom(Context context) {
        return Math.round(context.getResources().getConfiguration().fontScale * 100);
    }
}
