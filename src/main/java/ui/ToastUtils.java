/*
 * Posts a short toast to the main looper. It uses the application context, so the pending post
 * does not keep an activity alive.
 */
package ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A short toast, shown on the main thread whichever thread asks.
 */
public abstract class ToastUtils {
    public static void show(Context context, String text) {
        Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show());
    }
}
