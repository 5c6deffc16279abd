/*
 * Both lifecycle callbacks are empty, so the plugin keeps no reference to the binding and does no
 * work on attach or detach.
 */
package host;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Registered with the cached Flutter engine; opens no channel of its own.
 */
public class HostPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
