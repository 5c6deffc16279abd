/*
 * Keeps one shared map from event name to an ordered list of MapRunnable callbacks, filled by
 * addListener and drained by dispatch. Dispatch hands the same params map to each callback just
 * before running it. All three entry points are synchronized, so callbacks run on the dispatching
 * thread while the registry lock is held.
 */
package cc.dormerex.lib_app.sqlite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallbackRegistry {
    private static CallbackRegistry instance;
    private HashMap listeners = new HashMap<>();

    private CallbackRegistry() {
    }


    /**
     * Created lazily under the class lock, so concurrent first callers all get the same instance.
     */
    public synchronized static CallbackRegistry getInstance() {
        if (instance == null) {
            instance = new CallbackRegistry();
        }
        return instance;
    }


    /**
     * Duplicates are not filtered, so adding one callback twice makes it run twice per dispatch,
     * in insertion order.
     */
    public synchronized void addListener(String event, MapRunnable callback) {
        ArrayList eventListeners = (ArrayList) listeners.get(event);
        if (eventListeners == null) {
            eventListeners = new ArrayList();
            listeners.put(event, eventListeners);
        }
        eventListeners.add(callback);
    }

    /**
     * Unknown or empty events are a no-op. A callback that reads getParams later sees the params
     * of the latest dispatch.
     */
    public synchronized void dispatch(String event, Map params) {
        ArrayList eventListeners = (ArrayList) listeners.get(event);
        if (eventListeners == null || eventListeners.isEmpty()) {
            return;
        }
        // Iterate over a copy so listeners may register others while running
        List<MapRunnable> ls = new ArrayList<MapRunnable>(eventListeners);
        for (MapRunnable r : ls) {
            r.setParams(params);
            r.run();
        }
    }
}
