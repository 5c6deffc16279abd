/*
 * Holds the activity and the web bridge together for the page's Assistant interface; the
 * constructor only stores them.
 */
package core;

import android.app.Activity;

import cc.dormerex.lib_webview.Bridge;

/**
 * The page's "Assistant" JavaScript interface, added once for the main screen's bridge.
 */
public class AssistantBridge {
    private final Activity activity;
    private final Bridge bridge;

    public AssistantBridge(Activity activity, Bridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }
}
