// Stand-in for the Flutter engine (io.flutter, not served here): engines kept by id.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

public class FlutterEngineCache {
    private static final FlutterEngineCache instance = new FlutterEngineCache();
    private final Map<String, FlutterEngine> engines = new HashMap<>();

    public static FlutterEngineCache getInstance() {
        return instance;
    }

    public boolean contains(String engineId) {
        return engines.containsKey(engineId);
    }

    public FlutterEngine get(String engineId) {
        return engines.get(engineId);
    }

    /**
     * A null engine is stored, so contains stays true; Flutter's put removes the id.
     */
    public void put(String engineId, FlutterEngine engine) {
        engines.put(engineId, engine);
    }

    public void clear() {
        engines.clear();
    }
}
