/*
 * Base of every native plugin. attach runs when the Bridge registers the plugin: it stores the
 * Bridge and the id, and indexes by name the public methods carrying PluginMethod, which the
 * Bridge then finds through getMethod. Events rely on kept listener calls: addListener stores a
 * callback call per event name, and notifyListeners resolves each of them again with the event
 * data. Events flagged retainUntilConsumed while nobody listens are queued and replayed to the
 * next listener. Permission and activity-result requests go through the Bridge, naming a callback
 * method on this plugin that receives the answer.
 */
package cc.dormerex.lib_webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A native plugin that the page calls through the Bridge: registered under its
 * {@link CapacitorPlugin} name, its {@link PluginMethod} methods are what the page may call.
 */
public class Plugin {
    protected Bridge bridge;
    private String pluginId;
    /**
     * Keyed by method name alone, so of two annotated overloads only the one that getMethods lists
     * last is kept.
     */
    private final Map<String, JsMethodInfo> methods = new HashMap<>();
    /**
     * The kept addListener calls of each event.
     */
    private final Map<String, List<PluginCall>> eventListeners = new HashMap<>();
    /**
     * Events sent with retainUntilConsumed while no listener was there, kept for the first one.
     */
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();

    void attach(Bridge bridge, String pluginId) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        // getMethods includes inherited public methods, so addListener, removeListener and
        // removeAllListeners from this class can be called on every plugin.
        for (Method method : getClass().getMethods()) {
            PluginMethod annotation = method.getAnnotation(PluginMethod.class);
            if (annotation != null) {
                methods.put(method.getName(), new JsMethodInfo(method, annotation));
            }
        }
    }

    String getPluginId() {
        return pluginId;
    }

    JsMethodInfo getMethod(String name) {
        return methods.get(name);
    }

    /**
     * Called once on the main thread, after the plugin is registered.
     */
    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getContext();
    }

    protected void handleOnResume() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnStop() {
    }

    protected void handleOnDestroy() {
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> listeners;
        // The listener list is read and copied under the lock, but resolved outside it, so replies
        // are never sent while this plugin's lock is held, and a listener added or removed
        // meanwhile does not disturb the loop.
        synchronized (this) {
            List<PluginCall> calls = eventListeners.get(eventName);
            if (calls == null || calls.isEmpty()) {
                if (retainUntilConsumed) {
                    // Retained events accumulate without limit until an addListener for that name
                    // takes them all; without the flag, an event nobody hears is dropped.
                    retainedEvents.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
                }
                return;
            }
            listeners = new ArrayList<>(calls);
        }
        for (PluginCall call : listeners) {
            call.resolve(data);
        }
    }

    protected synchronized boolean hasListeners(String eventName) {
        List<PluginCall> calls = eventListeners.get(eventName);
        return calls != null && !calls.isEmpty();
    }

    /**
     * Options {"eventName"}: the call is kept, and each event of that name resolves it again.
     */
    @PluginMethod(returnType = PluginCall.RETURN_CALLBACK)
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        List<JSObject> retained;
        synchronized (this) {
            // Registering the listener and taking the retained list happen in one locked step. An
            // event arriving at the same moment therefore either finds the new listener or is in
            // the list replayed here; it is never lost.
            eventListeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
            retained = retainedEvents.remove(eventName);
        }
        // Replayed in the order they were sent, each one resolving the same listener call again.
        if (retained != null) {
            for (JSObject data : retained) {
                call.resolve(data);
            }
        }
    }

    /**
     * Options {"eventName", "callbackId"}: the callbackId of the addListener call to drop.
     */
    @PluginMethod
    public void removeListener(PluginCall call) {
        String eventName = call.getString("eventName");
        String callbackId = call.getString("callbackId");
        synchronized (this) {
            List<PluginCall> calls = eventListeners.get(eventName);
            if (calls != null) {
                // Matches on the listener's callbackId; an unknown id or event name changes
                // nothing, and the remove call still resolves.
                calls.removeIf(listener -> listener.getCallbackId().equals(callbackId));
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void removeAllListeners(PluginCall call) {
        removeAllListeners();
        call.resolve();
    }

    synchronized void removeAllListeners() {
        // Clears the listeners of every event but leaves retainedEvents as they are, so retained
        // events still reach a later listener.
        eventListeners.clear();
    }

    /**
     * GRANTED when every permission under the alias is granted; null for an alias that the
     * plugin's {@link CapacitorPlugin} does not declare.
     */
    public PermissionState getPermissionState(String alias) {
        Permission permission = getPermission(alias);
        if (permission == null) {
            return null;
        }
        // An alias declared with no permission strings counts as GRANTED, because the loop finds
        // nothing denied.
        for (String name : permission.strings()) {
            if (ContextCompat.checkSelfPermission(getContext(), name) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    /**
     * Asks for the alias's permissions; the answer goes to this plugin's
     * {@link cc.dormerex.lib_webview.annotation.PermissionCallback} method named callbackName.
     */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        Permission permission = getPermission(alias);
        // Unlike getPermissionState, an alias with an empty list is rejected here instead of being
        // treated as granted.
        if (permission == null || permission.strings().length == 0) {
            call.reject("Permission alias " + alias + " is not declared by " + pluginId);
            return;
        }
        bridge.requestPermissions(this, call, permission.strings(), callbackName);
    }

    /**
     * Starts the activity; its result goes to this plugin's
     * {@link cc.dormerex.lib_webview.annotation.ActivityCallback} method named callbackName.
     */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    private Permission getPermission(String alias) {
        // Read from the class's CapacitorPlugin annotation on every call; the first permission
        // whose alias matches exactly wins.
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation != null) {
            for (Permission permission : annotation.permissions()) {
                if (permission.alias().equals(alias)) {
                    return permission;
                }
            }
        }
        return null;
    }
}
