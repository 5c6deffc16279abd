/*
 * Runs recognition through the Baidu speech SDK's EventManager. When start subscribes to the
 * Observable from init, initEventManager builds the manager and a shared option map on first use.
 * A true emission leads to startRecognition, which installs a fresh listener, merges the session
 * params into the map and sends asr.start with the map as JSON. SDK events become AsrCallback
 * calls.
 */
package cc.dormerex.lib_audio.asr;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_audio.AudioEngine;
import cc.dormerex.lib_audio.R;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import org.json.JSONObject;

public class BaiduAsr implements AsrEngine {

    private final AppCompatActivity activity;
    private EventManager eventManager;
    private EventListener listener;
    /**
     * Option map shared across sessions, created in initEventManager and serialized on every
     * start.
     */
    private Map params;
    /**
     * Key of the AsrParams last applied, so repeated starts with equal settings skip rewriting the
     * map.
     */
    private String lastParams = "";

    public BaiduAsr(AppCompatActivity activity){
        this.activity = activity;
        init();
    }

    private void startRecognition(AsrCallback callback, AsrParams asrParams){
        if(eventManager==null){
            return;
        }
        // Drops the previous session's listener so its callback receives no events from this
        // session.
        eventManager.unregisterListener(listener);
        listener = new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                if(listener==null){return;}
                switch (name){
                    case "asr.ready":
                        callback.onReady();
                        break;
                    case "asr.partial":
                        try {
                            JSONObject jo = new JSONObject(params);
                            // Only results tagged final_result are forwarded, always with isFinal
                            // true. Other partial updates and unparsable JSON are dropped
                            // silently.
                            if("final_result".equalsIgnoreCase(jo.getString("result_type"))){
                                callback.onResult(jo.getString("best_result"), true);
                            }
                        } catch (Exception e) {

                        }
                        break;
                    case "asr.finish":
                        // The listener is removed before reporting, so the callback hears nothing
                        // more from this session.
                        eventManager.unregisterListener(listener);
                        try {
                            JSONObject jo = new JSONObject(params);
                            // An error code of 0 means a normal finish. Any other code becomes an
                            // exception carrying the desc text, and a parse failure is passed on
                            // as is.
                            if(jo.getInt("error")==0){
                                callback.onFinish();
                            }else{
                                callback.onError(new Exception(jo.getString("desc")));
                            }
                        } catch (Exception e) {
                            callback.onError(e);
                        }
                        break;
                    case "asr.error":
                        eventManager.unregisterListener(listener);
                        callback.onError(new Exception(params));
                        break;
                    case "asr.volume":
                        try {
                            int volume_percent = new JSONObject(params).getInt("volume-percent");
                            // Scales the 0–100 percent onto 0–30 and floors it: 57 gives 57/100*30
                            // = 17.1, reported as 17.
                            callback.onVolume((int)Math.floor(volume_percent*1.0/100*30));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                }

            }
        };
        eventManager.registerListener(listener);

        // A null argument falls back to the current AsrParams defaults.
        if(asrParams==null){
            asrParams = defaultParams();
        }
        applyParams(asrParams);

        // Sends the whole shared map, including the sound and audio options set at init, not just
        // this session's settings.
        String json = new JSONObject(params).toString();
        eventManager.send("asr.start", json, null, 0, 0);

    }
    /**
     * Observable.create is lazy: initEventManager runs only when subscribed, on the subscribing
     * thread.
     */
    private Observable init(){
        return Observable.create(this::initEventManager);
    }

    private void applyParams(AsrParams asrParams){
        if(eventManager==null){
            return;
        }
        // Compares keys, so a change only to vadMode or maxDuration counts as no change.
        if(Objects.equals(lastParams, asrParams.toKey())){
            return;
        }
        lastParams = asrParams.toKey();
        // Only punctuation reaches the SDK map: 0 disables it, and any other value enables it.
        params.put("disable-punctuation", asrParams.punctuation==0);
    }

    private void initEventManager(ObservableEmitter emitter){
        // Emits false without creating anything while AudioEngine is not initialized. start then
        // does nothing, and the callback is never called.
        if(!AudioEngine.isInitialized()){
            emitter.onNext(false);
            emitter.onComplete();
            return;
        }
        if(eventManager!=null){
            emitter.onNext(true);
            emitter.onComplete();
        }else{
            // eventManager must be assigned before applyParams runs, because applyParams returns
            // early while it is null.
            eventManager = EventManagerFactory.create(activity, "asr");

            params = new LinkedHashMap();
            params.put("sound_start", R.raw.bdspeech_recognition_start);
            params.put("sound_end", R.raw.bdspeech_speech_end);
            params.put("sound_success", R.raw.bdspeech_recognition_success);
            params.put("sound_error", R.raw.bdspeech_recognition_error);
            params.put("sound_cancel", R.raw.bdspeech_recognition_cancel);
            params.put("pid", 1537);
            params.put("accept-audio-volume", true);
            params.put("accept-audio-data", false);


            applyParams(defaultParams());

            emitter.onNext(true);
            emitter.onComplete();
        }
    }
    /**
     * Starts recognition only when the init Observable emitted true.
     */
    private void onPermissionResult(AsrCallback callback, AsrParams params, Boolean success){
        if(success){
            startRecognition(callback, params);
        }
    }

    @Override
    public void cancel() {
        if(eventManager!=null){
            eventManager.send("asr.cancel", null, null, 0, 0);
        }
    }

    @Override
    public void destroy() {
        if(eventManager!=null){
            eventManager.send("asr.cancel", null, null, 0, 0);
            eventManager.unregisterListener(listener);
            // Clearing the manager makes the next start build a new one through initEventManager.
            eventManager = null;
        }
    }

    @Override
    public void stop() {
        if(eventManager!=null){
            eventManager.send("asr.stop", null, null, 0, 0);
        }
    }

    @Override
    public void start(AsrCallback callback, AsrParams params) {
        init().subscribe(success->{
            onPermissionResult(callback, params, (Boolean) success);
        });
    }

}
