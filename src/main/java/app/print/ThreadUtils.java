/*
 * Routes work to the main thread through one Handler on the main looper, created when the class
 * loads.
 */
package app.print;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on the main thread: at once when called there, else posted.
     */
    public static void runOnUiThread(Runnable task) {
        // On the main thread the task has finished when this returns; from any other thread it
        // runs later, in the queue's order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
