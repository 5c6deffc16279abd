/*
 * Measures the soft keyboard's height with an invisible popup that has zero width and full height
 * and uses adjustResize. When the keyboard opens, the popup's visible frame shrinks, and the gap
 * to the largest bottom seen so far is the keyboard height in dp. The constructor configures the
 * popup, posts its showing to the activity's decor view and registers a global layout listener.
 * Height changes are debounced for 200 ms through a handler before they reach the single listener,
 * and detach undoes the setup.
 */
package cc.dormerex.lib_app.keyboard;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class KeyboardPopup extends PopupWindow {
    /**
     * The handler is bound to the constructing thread's Looper; on a thread without one, myLooper
     * is null and construction fails.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private final View contentView;
    private int maxVisibleBottom;
    private KeyboardHeightListener heightListener;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public KeyboardPopup(Activity activity) {
        super(activity);
        contentView = new View(activity);
        setContentView(contentView);
        // Zero width keeps the popup out of sight, while full height lets its visible frame track
        // the keyboard's top edge.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // adjustResize together with INPUT_METHOD_NEEDED makes the input method resize this
        // popup's window, which is what the layout listener measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        showWhenReady(activity);
    }

    private void registerLayoutListener(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Density converts the pixel gap into dp before the thresholds are applied.
        float density = dm.density;

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // lastHeight belongs to this listener instance and holds the previous measurement,
            // whether or not it was dispatched.
            int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                // While no height listener is set, nothing is measured, and maxVisibleBottom is
                // not updated either.
                if (heightListener == null) return;

                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                // maxVisibleBottom keeps the largest bottom seen, taken as the bottom with the
                // keyboard closed. Example: max 2400 px, bottom 1560 px, density 3 gives (2400 -
                // 1560) / 3 = 280 dp.
                int visibleBottom = r.bottom;

                // 记录最大的屏幕高度
                if (visibleBottom > maxVisibleBottom) {
                    maxVisibleBottom = visibleBottom;
                }

                // 计算键盘高度
                int currentHeight = (int) ((maxVisibleBottom - visibleBottom) / density);

                // 避免重复发送并且避免发送极小的高度
                if (currentHeight > 100 && currentHeight != lastHeight) {
                    // 使用 Handler 延时发送高度
                    dispatchKeyboardHeight(currentHeight);
                } else if (currentHeight != lastHeight && (lastHeight - currentHeight) > 100) {
                    // 当键盘回退时发送高度为 0
                    dispatchKeyboardHeight(0);
                }

                // Updated on every layout: a drop from 280 to 0 dp fails the first check, but its
                // 280 dp decrease passes the second and dispatches 0. Heights of 100 dp or less
                // are never reported as shown.
                lastHeight = currentHeight;
            }
        };

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }


    /**
     * Showing is posted to the decor view so that it runs after the activity window is attached.
     * If the root is not shown by then, this code makes no further attempt, yet the layout
     * listener is still registered.
     */
    private void showWhenReady(Activity activity) {
        if (!isShowing()) {
            View rootView = activity.getWindow().getDecorView();
            rootView.post(() -> showIfShown(rootView));
        }
        registerLayoutListener(activity);
    }

    private void showIfShown(View rootView) {
        if (rootView.isShown()) {
            showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Each new height cancels any pending one, so only the last height within a 200 ms window is
     * delivered.
     */
    private void dispatchKeyboardHeight(int height) {
        // 取消已有的延迟任务
        handler.removeCallbacksAndMessages(null);

        // Post 一个延迟任务来发送高度变化
        handler.postDelayed(() -> notifyHeightListener(height), 200);
    }

    private void notifyHeightListener(int height) {
        if (heightListener != null) {
            heightListener.onHeightChanged(height);
        }
    }


    /**
     * Removes the layout listener and the content view, and dismisses the popup. Any failure is
     * only logged.
     */
    public void detach() {
        try {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the content view has no parent, the cast call throws and is caught, so dismiss still
        // runs.
        dismiss();
    }

    /**
     * Only one listener is held; a new one replaces the old, and this is returned for chaining.
     */
    public KeyboardPopup setKeyboardHeightListener(KeyboardHeightListener listener) {
        heightListener = listener;
        return this;
    }


    public interface KeyboardHeightListener {
        void onHeightChanged(int height);
    }
}
