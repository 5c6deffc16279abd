/*
 * Exposes speech recognition and speech synthesis to the web layer as the "Audio" plugin, plus a
 * check-and-request flow for the microphone permission. load creates one AudioEngine, whose
 * speaker and recognizer every speech method uses, and handleOnDestroy releases it, so the speech
 * methods depend on load having run first. Synthesis settles its call through a listener.
 * Recognition methods never settle their call: recognition progress goes out as named plugin
 * events from one callback object.
 */
package cc.dormerex.lib_audio;

import android.Manifest;
import android.text.TextUtils;

import androidx.annotation.Keep;

import cc.dormerex.lib_audio.asr.Asr;
import cc.dormerex.lib_audio.asr.AsrEngine;
import cc.dormerex.lib_audio.asr.AsrParams;
import cc.dormerex.lib_audio.speak.Speak;
import cc.dormerex.lib_audio.speak.SpeakListener;
import cc.dormerex.lib_audio.speak.SpeakParams;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.PermissionState;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

/**
 * 语音服务（包括语音识别和语音合成）
 */
@CapacitorPlugin(
    name = "Audio",
    permissions = @Permission(strings = Manifest.permission.RECORD_AUDIO, alias = AudioCapPlugin.RECORD_AUDIO)
)
@Keep
public class AudioCapPlugin extends Plugin {

    /**
     * Null until load runs; shared by every speech method and released in handleOnDestroy.
     */
    private AudioEngine audio;

    /**
     * Alias for the microphone permission; getPermissions treats the caller's "type" string as an
     * alias, so the web side passes this value to query or request it.
     */
    public static final String RECORD_AUDIO = "RECORD_AUDIO";
    /**
     * Event names fired by the speechStart callback; web listeners subscribe under these exact
     * strings.
     */
    private static final String EVENT_ASR_BEGIN_OF_SPEECH = "onBeginOfSpeech";
    private static final String EVENT_ASR_END_OF_SPEECH = "onEndOfSpeech";
    private static final String EVENT_ASR_ERROR_OF_SPEECH = "onErrorOfSpeech";
    private static final String EVENT_ASR_RESULT_OF_SPEECH = "onResultOfSpeech";
    private static final String EVENT_ASR_VOLUME_OF_SPEECH = "onVolumeChanged";


    /**
     * 获取权限状态，未授权时请求该权限
     */
    @Keep
    @PluginMethod
    public void getPermissions(PluginCall call) {

        // A missing or empty "type" leads to rejection, with no permission lookup.
        String type = call.getString("type");
        if (type != null && !TextUtils.isEmpty(type)) {
            if (getPermissionState(type) != PermissionState.GRANTED) {
                // The callback name must match the @PermissionCallback method below; that method
                // settles the call after the prompt.
                requestPermissionForAlias(type, call, "getPermissionsPermissionsCallback");
            } else {
                JSObject res = new JSObject();
                res.put("granted", true);
                call.resolve(res);
            }
        } else {
            call.reject("请传入权限类型");
        }
    }

    /**
     * 获取权限的回调
     */
    @Keep
    @PermissionCallback
    public void getPermissionsPermissionsCallback(PluginCall call) {
        // Reads "type" again from the same call that getPermissions saw, so it checks the alias
        // the caller asked for.
        String type = call.getString("type");
        JSObject res = new JSObject();
        res.put("granted", getPermissionState(type) == PermissionState.GRANTED);
        call.resolve(res);
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // Guards a destroy that comes before load has created the engine.
        if (null != this.audio) {
            this.audio.release();
        }
    }

    @Override
    public void load() {
        super.load();
        this.audio = new AudioEngine(this.getBridge().getActivity());
    }

    /**
     * 配置语音识别参数
     */
    @Keep
    @PluginMethod
    public void setSpeechOptions(PluginCall call) {
        // Any option the caller omits arrives as null and is passed on unchanged.
        String returnType = call.getString("returnType");
        String language = call.getString("language");
        String accent = call.getString("accent");
        Integer vadBos = call.getInt("vadBos");
        Integer vadEos = call.getInt("vadEos");
        Integer vadEnable = call.getInt("vadEnable");
        Integer timeout = call.getInt("timeout");
        Integer asrPtt = call.getInt("asrPtt");
        // Stored through a static setter rather than on this instance, so the defaults are not
        // tied to this plugin object.
        AsrParams.setDefaults(returnType, language, accent, vadBos, vadEos, vadEnable, timeout, asrPtt);
        call.resolve();
    }

    @Keep
    @PluginMethod
    public void speak(PluginCall call) {

        String text = call.getString("text");
        Float speed = call.getFloat("rate");
        Float pitch = call.getFloat("pitch");
        Float volume = call.getFloat("volume");

        // Reads the integer "type" option, with TTS as the fallback.
        Speak.SpeakType speakType = this.getSpeakType(call);
        // The call is settled only through this listener: resolved on success, rejected on error.
        // The voice, which names the utterance, is the call's own "voice" option.
        SpeakParams params = this.audio.speaker.createParams(
            speakType, speed, pitch, volume, call.getString("voice"),
            new SpeakListener() {
                @Override
                public void onSuccess() {
                    call.resolve();
                }
                @Override
                public void onError() {
                    call.reject("语音合成失败");
                }
            }
        );
        // Returns before synthesis finishes; the call stays pending until the listener above
        // fires.
        this.audio.speaker.speak(text, speakType, params);
    }

    @Keep
    @PluginMethod
    public void speakStop(PluginCall call) {
        // Resolves at once without waiting for playback to halt.
        this.audio.speaker.stop();
        call.resolve();
    }

    @Keep
    @PluginMethod(returnType = "none")
    public void speechCancel(PluginCall call) {
        // With returnType "none" the call is never resolved or rejected; cancellation gives the
        // web side no reply.
        Asr.AsrType asrType = this.getAsrType(call);
        this.audio.recognizer.cancel(asrType);
    }

    @Keep
    @PluginMethod(returnType = "none")
    public void speechStart(PluginCall call) {

        String returnType = call.getString("returnType");
        String language = call.getString("language");
        String accent = call.getString("accent");
        Integer vadBos = call.getInt("vadBos");
        Integer vadEos = call.getInt("vadEos");
        Integer vadEnable = call.getInt("vadEnable");
        Integer timeout = call.getInt("timeout");
        Integer asrPtt = call.getInt("asrPtt");

        // Built fresh per start from this call's options; absent values stay null here.
        AsrParams params = new AsrParams(
            returnType,language, accent, vadBos, vadEos, vadEnable, timeout, asrPtt
        );
        Asr.AsrType asrType = this.getAsrType(call);
        // Recognition output is sent only as events through notifyListeners, not through the call,
        // which matches returnType "none".
        this.audio.recognizer.start(
            asrType, new AsrEngine.AsrCallback() {
                @Override
                public void onError(Exception err) {
                    JSObject info = new JSObject();
                    info.put("message", err.toString());
                    notifyListeners(AudioCapPlugin.EVENT_ASR_ERROR_OF_SPEECH, info);
                }
                @Override
                public void onVolume(int volume) {
                    JSObject info = new JSObject();
                    info.put("volume", volume);
                    notifyListeners(AudioCapPlugin.EVENT_ASR_VOLUME_OF_SPEECH, info);
                }
                @Override
                public void onReady() {
                    // Begin and end events carry no payload.
                    notifyListeners(AudioCapPlugin.EVENT_ASR_BEGIN_OF_SPEECH, null);
                }
                @Override
                public void onResult(String words, boolean lastResult) {
                    JSObject info = new JSObject();
                    info.put("text", words);
                    info.put("isLast", lastResult);
                    // "isLast" lets the web side tell partial results from the final one.
                    notifyListeners(AudioCapPlugin.EVENT_ASR_RESULT_OF_SPEECH, info);
                }
                @Override
                public void onFinish() {
                    notifyListeners(AudioCapPlugin.EVENT_ASR_END_OF_SPEECH, null);
                }
            },
            params
        );
    }

    @Keep
    @PluginMethod(returnType = "none")
    public void speechStop(PluginCall call) {
        Asr.AsrType asrType = this.getAsrType(call);
        // As with cancel, the call gets no response.
        this.audio.recognizer.stop(asrType);
    }

    @Keep
    @PluginMethod
    public void updateLexicon(PluginCall call) {
        Asr.AsrType asrType = this.getAsrType(call);
        // Missing keys default to "", so the check below rejects only when both are empty; one
        // empty field still reaches configure.
        String lexiconName = call.getString("lexiconName", "");
        String lexiconContents = call.getString("lexiconContents", "");
        if (TextUtils.isEmpty(lexiconName) && TextUtils.isEmpty(lexiconContents)) {
            call.reject("请传入正确的参数");
            return;
        }
        this.audio.recognizer.configure(
            asrType, lexiconName, lexiconContents, new AsrEngine.AsrOptions() {}
        );
        call.resolve();
    }

    private Speak.SpeakType getSpeakType(PluginCall call) {
        Integer type = call.getInt("type");
        // The type value is null when the caller omits it; TTS is passed as the fallback type.
        return Speak.SpeakType.fromValue(type, Speak.SpeakType.TTS);
    }

    private Asr.AsrType getAsrType(PluginCall call) {
        // Ignores the call and always returns BAIDU, so every recognition method uses that engine
        // type.
        return Asr.AsrType.BAIDU;
    }

}
