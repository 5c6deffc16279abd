/*
 * Wraps JSONArray so that plugin code can read an array into a plain List, item by item in index
 * order.
 */
package cc.dormerex.lib_webview;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON array that plugin calls take and give.
 */
public class JSArray extends JSONArray {
    public JSArray() {
        super();
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }

    /**
     * The items as they are, in order; a JSON null fails rather than reading as an item.
     */
    @SuppressWarnings("unchecked")
    public <E> List<E> toList() throws JSONException {
        List<E> items = new ArrayList<>();
        for (int i = 0; i < length(); i++) {
            // The cast to E is unchecked and erased, so a wrong E fails only where the caller uses
            // an item, not here.
            items.add((E) get(i));
        }
        return items;
    }
}
