/*
 * Relays JPush events to the plugin's JavaScript listeners: each static transmit method sends a
 * JSObject under a fixed event name through one plugin reference held in a static field. Until an
 * instance is constructed, that reference is null and every transmit call returns without sending.
 * onLoad and onResume replay the open and receive payloads parked in pendingOpen and
 * pendingReceive, and each transmit clears its slot once sent.
 */
package cc.dormerex.lib_jg.push;

import android.util.Log;

import cc.dormerex.lib_jg.JPushCapPlugin;
import cc.dormerex.lib_webview.JSObject;

import java.util.HashMap;
import java.util.Map;

public class JPushInstance {

    private static JPushCapPlugin plugin;
    /**
     * This writes the static field, so the plugin of the most recently constructed instance is the
     * one all static transmit methods use.
     */
    public JPushInstance(JPushCapPlugin plugin){
        this.plugin = plugin;
    }
    static void transmitInAppMessageClick(JSObject data){
        if (plugin == null) return;
        Log.d("JPushInstance","transmitInAppMessageClick");
        plugin.notifyListenersPublic("receiveInAppMessageClickCallback",data);
    }

    static void transmitInAppMessageShow(JSObject data) {
        if (plugin == null) return;
        Log.d("JPushInstance","transmitInAppMessageShow");
        plugin.notifyListenersPublic("receiveInAppMessageShowCallback",data);
    }
    // Notification opened before the plugin could deliver it; resent on load/resume
    static JSObject pendingOpen;
    static void transmitNotificationOpen(JSObject data) {
        if (plugin == null) return;
        Log.d("JPushInstance","transmitNotificationOpen");
        plugin.notifyListenersPublic("openNotificationInAndroidCallback",data);
        // Clearing after delivery stops onLoad and onResume from replaying the same open event
        // again; when plugin is null the early return leaves pendingOpen in place for a later
        // retry.
        pendingOpen = null;
    }
    // Notification received before the plugin could deliver it; resent on load/resume
    static JSObject pendingReceive;
    static void transmitNotificationReceive(JSObject data) {
        if (plugin == null) return;
        Log.d("JPushInstance","transmitNotificationReceive");
        plugin.notifyListenersPublic("receiveNotificationInAndroidCallback",data);
        // Same rule as the open path: the slot is cleared only after a successful send.
        pendingReceive = null;
    }
    static void transmitReceiveRegistrationId(String registrationId) {
        if (plugin == null) return;
        JSObject data = new JSObject();
        // A failed put is only printed, and the listener is still notified with whatever the
        // object holds.
        try {
            data.put("registrationId",registrationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("JPushInstance","transmitReceiveRegistrationId");
        plugin.notifyListenersPublic("receiveRegistrationIdInAndroidCallback",data);
    }

    public void onLoad() {
        Log.d("JPushInstance","onLoad");
        if (pendingOpen != null){
            transmitNotificationOpen(pendingOpen);
        }
        if (pendingReceive != null){
            transmitNotificationReceive(pendingReceive);
        }
    }

    public void onResume() {
        Log.d("JPushInstance","onResume");
        if (pendingOpen != null){
            transmitNotificationOpen(pendingOpen);
        }
        if (pendingReceive != null){
            transmitNotificationReceive(pendingReceive);
        }
    }

    public static Map cache = new HashMap();

}
