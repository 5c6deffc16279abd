/*
 * Holds the foreground flag and two single listener slots that Bridge drives: onResume and onPause
 * call fireStatusChange, and sendReply calls fireRestoredResult for replies of calls rebuilt after
 * the activity was recreated. Setting a listener replaces the one before it.
 */
package cc.dormerex.lib_webview;

/**
 * The app's state as the Bridge sees it (Bridge.getApp()): whether the activity is in the
 * foreground, and the result of a call that was waiting for another activity when this one was
 * recreated.
 */
public class AppState {
    public interface StatusChangeListener {
        void onAppStatusChanged(boolean isActive);
    }

    public interface AppRestoredListener {
        void onAppRestored(RestoredResult result);
    }

    /**
     * The reply that the restored call gave: pluginId, methodName, success and data or error.
     */
    public static class RestoredResult {
        private final JSObject data;

        RestoredResult(JSObject data) {
            this.data = data;
        }

        public JSObject getData() {
            return data;
        }
    }

    /**
     * volatile so that a read from another thread sees the latest value without locking.
     */
    private volatile boolean isActive = false;
    private volatile StatusChangeListener statusChangeListener;
    private volatile AppRestoredListener appRestoredListener;

    public boolean isActive() {
        return isActive;
    }

    public void setStatusChangeListener(StatusChangeListener listener) {
        this.statusChangeListener = listener;
    }

    public void setAppRestoredListener(AppRestoredListener listener) {
        this.appRestoredListener = listener;
    }

    void fireStatusChange(boolean isActive) {
        // Set before notifying, so a listener that calls isActive sees the new state.
        this.isActive = isActive;
        // Read once into a local so that a listener cleared concurrently cannot vanish between the
        // check and the call.
        StatusChangeListener listener = statusChangeListener;
        if (listener != null) {
            listener.onAppStatusChanged(isActive);
        }
    }

    void fireRestoredResult(JSObject result) {
        AppRestoredListener listener = appRestoredListener;
        // With no listener set, the restored reply is dropped.
        if (listener != null) {
            listener.onAppRestored(new RestoredResult(result));
        }
    }
}
