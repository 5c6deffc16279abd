/*
 * Keeps at most one floating dialog in a shared static field. Only the main thread touches that
 * field, because every public call posts its work there. The posts run in the order they were
 * made, so a dismiss called after a show closes that show's dialog. open always closes the current
 * dialog before building a new one, and a timed close first checks that its dialog is still the
 * one in the field.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A toast that can stay up: show keeps a spinner and its text on screen until dismiss,
 * showMessage shows the text alone for the given milliseconds. One is shown at a time, and it
 * lets touches through to the screen below. It may be called from any thread: the work is posted
 * to the main thread.
 */
public class ProgressToast {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Dialog dialog;

    public static void show(Context context, String text) {
        mainHandler.post(() -> open(context, text, true));
    }

    public static void showMessage(Context context, String text, int durationMs) {
        mainHandler.post(() -> {
            Dialog shown = open(context, text, false);
            // Example: showMessage A for 2000 ms, then show B at 500 ms. At 2000 ms the field
            // holds B, so A's timer does nothing.
            mainHandler.postDelayed(() -> {
                // A later toast stays up.
                if (shown != null && dialog == shown) {
                    close();
                }
            }, durationMs);
        });
    }

    public static void dismiss() {
        mainHandler.post(ProgressToast::close);
    }

    private static void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private static Dialog open(Context context, String text, boolean progress) {
        // Closing first also clears the field, so if the open is refused below, nothing is left
        // showing and null is returned.
        close();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return null;
        }
        // 16 dp in pixels: at density 2 that is 32.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(padding, padding, padding, padding);
        if (progress) {
            box.addView(new ProgressBar(context));
        }
        TextView label = new TextView(context);
        label.setPadding(padding, 0, padding, 0);
        label.setText(text);
        box.addView(label);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        Window window = dialog.getWindow();
        // Not touchable and not focusable let taps and keys pass to the screen underneath.
        // Clearing the dim flag leaves that screen undimmed.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
        return dialog;
    }
}
