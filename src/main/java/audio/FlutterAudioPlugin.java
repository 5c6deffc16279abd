/*
 * Bridges a Flutter method channel to a NumberSpeak player so Dart code can start and stop speech.
 * The channel is registered when the engine attaches. The player exists only between activity
 * attach and detach, so "speak" and "stop" calls rely on an activity being attached. onMethodCall
 * dispatches by method name to handleSpeak or handleStop, and each of them replies with a null
 * success.
 */
package audio;

import cc.dormerex.lib_audio.speak.NumberSpeak;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * FlutterAudioPlugin
 */
public class FlutterAudioPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    MethodChannel channel;
    FlutterPlugin.FlutterPluginBinding pluginBinding;
    NumberSpeak audioPlayer;

    private void handleSpeak(MethodCall call, MethodChannel.Result result) {
        // The "text" entry of the call's arguments is passed unchanged to speakDefault.
        String text = call.argument("text");
        audioPlayer.speakDefault(text);
        // Success is reported with a null value as soon as speakDefault returns.
        result.success(null);
    }

    private void handleStop(MethodCall call, MethodChannel.Result result) {
        audioPlayer.stop();
        result.success(null);
    }


    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The player is built from the current Activity, so it is tied to this attachment and
        // destroyed in onDetachedFromActivity.
        audioPlayer = new NumberSpeak(binding.getActivity());
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        pluginBinding = binding;
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_audio_plugin/methods");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromActivity() {
        // The player is released and the field cleared, so a later attach builds a fresh one.
        audioPlayer.destroy();
        audioPlayer = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        pluginBinding = null;
        // Removing the handler stops further channel calls from reaching this instance once the
        // engine detaches.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "speak":
                handleSpeak(call, result);
                break;
            case "stop":
                handleStop(call, result);
                break;
            default:
                // Any method name other than "speak" or "stop" is answered with notImplemented.
                result.notImplemented();
        }
    }


    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }
}
