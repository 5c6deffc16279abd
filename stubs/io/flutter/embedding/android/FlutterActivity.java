// Stand-in for the Flutter engine (io.flutter, not served here): a screen that shows an engine.
// Nothing is rendered (an empty view); the engine's ActivityAware plugins are attached to the
// activity while it lives. A cached engine is used when getCachedEngineId() names one (from the
// "cached_engine_id" extra unless overridden), else the activity makes and owns its own engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private boolean ownsEngine;

    public String getCachedEngineId() {
        return getIntent().getStringExtra("cached_engine_id");
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cachedEngineId = getCachedEngineId();
        if (cachedEngineId != null) {
            flutterEngine = FlutterEngineCache.getInstance().get(cachedEngineId);
            if (flutterEngine == null) {
                throw new IllegalStateException("The requested cached FlutterEngine did not exist in the FlutterEngineCache: '" + cachedEngineId + "'");
            }
        } else {
            flutterEngine = new FlutterEngine(this);
            flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
            ownsEngine = true;
        }
        setContentView(new FrameLayout(this));
        flutterEngine.getPlugins().attachToActivity(this);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlugins().detachFromActivity();
        if (ownsEngine) {
            flutterEngine.destroy();
        }
        super.onDestroy();
    }
}
