/*
 * Wraps JSONObject so that plugin code can build replies by chaining put calls and read options
 * without handling JSONException. Each put swallows the exception and returns this. The getters
 * turn a missing or unconvertible value into null or a given default.
 */
package cc.dormerex.lib_webview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON object that plugin calls take and give: put and get throw nothing, a missing or
 * mistyped value reads as null.
 */
public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public JSObject put(String key, int value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public JSObject put(String key, long value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    /**
     * NaN and the infinities have no JSON form: the key is left unset.
     */
    @Override
    public JSObject put(String key, double value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public JSObject put(String key, Object value) {
        // JSONObject.put with a null value removes the key instead of storing a JSON null, so
        // putString(key, null) leaves the key absent.
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public JSObject putString(String key, String value) {
        return put(key, value);
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        try {
            // super.getString converts a number or boolean to its text instead of failing, so
            // those values do not fall back to the default.
            return super.getString(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public Integer getInteger(String key) {
        try {
            // super.getInt coerces doubles and numeric strings by truncation, so 2.9 reads as 2
            // and "7" reads as 7; anything else gives null.
            return super.getInt(key);
        } catch (JSONException e) {
            return null;
        }
    }
}
