/*
 * Wraps one JSONObject; only code in this package can construct it.
 */
package cc.dormerex.lib_webview;

import org.json.JSONObject;

public class JsonPayload {
    private final JSONObject json;

    JsonPayload(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
