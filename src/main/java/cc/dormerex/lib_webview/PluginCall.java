/*
 * Holds one page call's options and sends its reply back through the Bridge. Typed readers fetch
 * values from the JSObject data, and resolve or reject build a reply envelope that send passes to
 * Bridge.sendReply. The replied flag, set under the call's own lock, lets a promise or restored
 * call answer once and drops any later reply. Callback calls skip that check and may reply any
 * number of times, while none calls never send.
 */
package cc.dormerex.lib_webview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call from the page to a plugin method: its options, and its reply. A "promise" call replies
 * once, a "none" call never, a "callback" call (a listener) once per event.
 */
public class PluginCall {
    static final String RETURN_PROMISE = "promise";
    static final String RETURN_NONE = "none";
    static final String RETURN_CALLBACK = "callback";
    /**
     * A call that was waiting for another activity when the Bridge's activity was recreated: its
     * page is gone, so its reply goes to the app-state listener (AppState.RestoredResult).
     */
    static final String RETURN_RESTORED = "restored";

    private final Bridge bridge;
    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;
    private final String returnType;
    /**
     * Guarded by this call's lock, and read and set only in send.
     */
    private boolean replied = false;

    PluginCall(Bridge bridge, String pluginId, String callbackId, String methodName, JSObject data, String returnType) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
        this.returnType = returnType;
    }

    public String getCallbackId() {
        return callbackId;
    }

    String getPluginId() {
        return pluginId;
    }

    String getMethodName() {
        return methodName;
    }

    boolean isRestored() {
        return RETURN_RESTORED.equals(returnType);
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public String getString(String name, String defaultValue) {
        return data.getString(name, defaultValue);
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        // Any JSON number is truncated toward zero, so 3.7 reads as 3; a numeric string such as
        // "3" is not a Number and gives the default.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public Long getLong(String name) {
        Object value = data.opt(name);
        // Unlike getInt, this has no default: a missing or non-numeric value gives null, and
        // getFloat below works the same way.
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
    }

    public Float getFloat(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? Float.valueOf(((Number) value).floatValue()) : null;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        // Only a real JSON boolean counts: the string "true" reads as null here, whereas
        // optBoolean accepts it.
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /**
     * A copy of the nested object, or null when the option is missing or not an object.
     */
    public JSObject getObject(String name) {
        Object value = data.opt(name);
        try {
            // The copy is made by serialising and parsing again, so changes to the returned object
            // never reach the call's data.
            return value instanceof JSONObject ? new JSObject(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        try {
            // Copied the same way as getObject; a JSON null or any other type gives null.
            return value instanceof JSONArray ? new JSArray(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public String optString(String name, String fallback) {
        return data.optString(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return data.optInt(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return data.optBoolean(name, fallback);
    }

    public void resolve() {
        send(true, new JSObject());
    }

    public void resolve(JSObject data) {
        // A null payload still sends a reply, with an empty object as its data.
        send(true, data == null ? new JSObject() : data);
    }

    public void reject(String message) {
        // The error payload is {"message": message}; a null message leaves the key out, because
        // put with null removes it.
        send(false, new JSObject().putString("message", message));
    }

    private void send(boolean success, JSObject payload) {
        synchronized (this) {
            // Examples: a promise call's second resolve returns here; a callback call passes every
            // time and leaves replied true; a none call never gets past this check.
            if (RETURN_NONE.equals(returnType) || (replied && !RETURN_CALLBACK.equals(returnType))) {
                return;
            }
            replied = true;
        }
        // The envelope carries callbackId, pluginId, methodName and success, plus the payload
        // under "data" on success or under "error" on failure.
        JSObject reply = new JSObject()
                .putString("callbackId", callbackId)
                .putString("pluginId", pluginId)
                .putString("methodName", methodName)
                .put("success", success)
                .put(success ? "data" : "error", payload);
        // Sent outside the lock, so this call's lock is not held while the Bridge handles the
        // reply.
        bridge.sendReply(this, reply);
    }
}
