/*
 * Turns keyboard height reports from a KeyboardPopup into named show and hide events for a single
 * listener. It also shows or hides the soft keyboard through InputMethodManager. The constructor
 * creates the popup and wires its height callback, and destroy detaches the popup so that no more
 * events are sent.
 */
package cc.dormerex.lib_app.keyboard;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardManager {
    private final Activity activity;
    private KeyboardPopup popup;
    private KeyboardListener listener;

    public KeyboardManager(Activity activity) {
        this.activity = activity;
        this.popup = new KeyboardPopup(activity);
        this.popup.setKeyboardHeightListener(this::onKeyboardHeightChanged);
    }

    private void onKeyboardHeightChanged(int height) {
        if (this.listener == null) return;
        // Heights arrive in dp. A positive value gives keyboardDidShow with that height, and
        // anything else gives keyboardDidHide with 0.
        if (height > 0) {
            this.listener.onEvent("keyboardDidShow", height);
        } else {
            this.listener.onEvent("keyboardDidHide", 0);
        }
    }

    /**
     * Clearing the listener first makes a height callback still pending in the popup's handler
     * return early instead of firing.
     */
    public void destroy() {
        setListener(null);
        if (this.popup != null) {
            this.popup.detach();
            this.popup = null;
        }
        this.listener = null;
    }

    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggling shows the keyboard when it is hidden and hides it when it is shown.
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    }

    public boolean hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs the focused view's window token, so with nothing focused the method does
        // nothing and returns false.
        View view = this.activity.getCurrentFocus();
        if (view == null) return false;
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return true;
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    interface KeyboardListener {
        void onEvent(String event, int height);
    }
}
