/*
 * Forwards an error message and its throwable to Android's Log at error level, under the given
 * tag.
 */
package log;

import android.util.Log;

public abstract class LogUtil {
    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
