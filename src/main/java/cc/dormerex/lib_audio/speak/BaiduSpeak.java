/*
 * Speaks text through the SpeechSynthesizer singleton, which is obtained lazily once AudioEngine
 * is initialized. The first speak asks for network and audio-settings permissions and caches a
 * grant. Each utterance stops any current speech, passes volume, speed and pitch as strings in a
 * Bundle, and reports finish or error to the listener carried by the params.
 */
package cc.dormerex.lib_audio.speak;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import permission.PermissionRequester;

import cc.dormerex.lib_audio.AudioEngine;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;

public class BaiduSpeak implements SpeakEngine {

    private final AppCompatActivity activity;
    private final PermissionRequester permissions;
    private SpeechSynthesizer synthesizer;
    /**
     * Set on the first granted request. Afterwards speak goes straight to synthesis.
     */
    private boolean permissionGranted = false;

    /**
     * Every createParams call pushes these into the shared SpeakParams defaults.
     */
    private final float defaultSpeed = 5;
    private final float defaultPitch = 5;
    private final float defaultVolume = 5;

    public BaiduSpeak(AppCompatActivity activity, PermissionRequester permissions){
        this.activity = activity;
        this.permissions = permissions;

        initSynthesizer();
    }

    public boolean isReady(){
        return synthesizer!=null;
    }

    /**
     * Does nothing until AudioEngine is initialized, so the synthesizer can stay null and any call
     * that needs it returns early.
     */
    private void initSynthesizer(){
        if(!AudioEngine.isInitialized()){
            return;
        }
        if(this.synthesizer==null) {
            this.synthesizer = SpeechSynthesizer.getInstance();
            this.synthesizer.setContext(activity.getApplication());
            AudioEngine.getConfig();
        }
    }
    /**
     * Logs only non-zero return codes.
     */
    private void logError(int err, String method){
        if(err!=0){
            Log.i("SpeechBaidu", "error code :" + err + " method:" + method);
        }
    }

    /**
     * Retries lazy creation on every use, so speaking works once AudioEngine is initialized later,
     * and again after destroy.
     */
    private boolean ensureReady(){
        initSynthesizer();
        return isReady() ;
    }

    private void speakInternal(String text, final SpeakParams params){
        if(!ensureReady()) {
            return;
        }
        // Stops any current utterance before the new one starts.
        synthesizer.stop();

        Bundle bundle = new Bundle();

        // Values go in as strings: a volume of 5.0f is sent as "5.0".
        bundle.putSerializable(SpeechSynthesizer.PARAM_VOLUME, String.valueOf(params.volume));
        bundle.putSerializable(SpeechSynthesizer.PARAM_SPEED, String.valueOf(params.speed));
        bundle.putSerializable(SpeechSynthesizer.PARAM_PITCH, String.valueOf(params.pitch));

        // The listener is replaced on every call, so only the latest params' listener hears of
        // finish or error.
        synthesizer.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {
            @Override
            public void onSynthesizeStart(String utteranceId) {
            }

            @Override
            public void onSynthesizeDataArrived(String utteranceId, byte[] audio, int progress, int engineType) {
            }

            @Override
            public void onSynthesizeFinish(String utteranceId) {
            }

            @Override
            public void onSpeechStart(String utteranceId) {
            }

            @Override
            public void onSpeechProgressChanged(String utteranceId, int progress) {
            }

            @Override
            public void onSpeechFinish(String utteranceId) {
                if(params.listener!=null){
                    params.listener.onSuccess();
                }
            }

            @Override
            public void onError(String utteranceId, SpeechError speechError) {
                if(params.listener!=null){
                    params.listener.onError();
                }
            }
        });

        synthesizer.speak(text, params.voice, bundle);
    }

    @Override
    public void speak(String text, final SpeakParams params) {
        if(permissionGranted){
            speakInternal(text, params);
        }else{
            permissions.setRationale("网络", "百度语音合成")
                    .request(new String[]{Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.MODIFY_AUDIO_SETTINGS,Manifest.permission.ACCESS_WIFI_STATE}, new PermissionRequester.PermissionCallback() {
                        @Override
                        public void onSuccess() {
                            permissionGranted = true;
                            speakInternal(text, params);
                        }
                        @Override
                        public boolean onDenied() {
                            // A denied request ends here: nothing is spoken, and the params
                            // listener is not called.
                            return false;
                        }
                    });
        }
    }

    @Override
    public void speakDefault(String text) {
        this.speak(text, createParams(null, null, null, null, null));
    }

    @Override
    public SpeakParams createParams(Float speed, Float pitch, Float volume, String voice, SpeakListener listener) {
        // Resets the shared defaults before building, including a newly derived default voice.
        // This affects params that any engine creates later.
        SpeakParams.setDefaults(defaultSpeed, defaultPitch, defaultVolume);
        return new SpeakParams(speed, pitch, volume, voice, listener);
    }

    @Override
    public void destroy() {
        if(!isReady()){
            return;
        }
        synthesizer.stop();
        // Detaches the listener before release so no callback reaches an earlier params listener.
        synthesizer.setSpeechSynthesizerListener(null);
        synthesizer.release();
        // Nulling lets ensureReady obtain an instance again on the next speak.
        synthesizer = null;
    }

    @Override
    public void stop() {
        if(!isReady()){
            return;
        }
        logError(synthesizer.stop(), "stop");
    }
}
