/*
 * Speaks text through Android's TextToSpeech, holding at most one engine in tts and at most one
 * request waiting in pendingText and pendingParams. speak, onInit, stop and destroy all lock on
 * the instance, so an init answer cannot interleave with a new request. speakInternal is the
 * single point that talks to the engine: it sets rate and pitch, passes volume in a Bundle,
 * installs a fresh progress listener and forwards completion or failure to the params' listener.
 * After destroy the next speak binds a new engine through initTts.
 */
package cc.dormerex.lib_audio.speak;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.appcompat.app.AppCompatActivity;

import permission.PermissionRequester;

/**
 * System synthesis engine over TextToSpeech. The system engine is bound when this object is made;
 * a text asked for before it answers waits for it. The voice of the params names the utterance.
 */
public class TtsSpeak implements SpeakEngine {

    private final AppCompatActivity activity;
    /**
     * Null before the first bind and after destroy, and speak calls initTts, so speaking after
     * destroy binds a fresh engine.
     */
    private TextToSpeech tts;
    /**
     * Null until the system engine answered, then whether it can speak.
     */
    private Boolean available;
    /**
     * Only one request waits: a second speak before onInit overwrites this slot, and the earlier
     * listener is never called.
     */
    private String pendingText;
    private SpeakParams pendingParams;

    private final float defaultSpeed = 1;
    private final float defaultPitch = 1;
    private final float defaultVolume = 1;

    public TtsSpeak(AppCompatActivity activity, PermissionRequester permissions){
        // The system engine needs no runtime permission, so the requester is not kept.
        this.activity = activity;
        initTts();
    }

    private synchronized void initTts(){
        if(tts==null){
            // Reset to null so that speak queues requests until this new engine's onInit answers.
            available = null;
            tts = new TextToSpeech(activity.getApplication(), this::onInit);
        }
    }

    private synchronized void onInit(int status){
        // Any status other than SUCCESS leaves the engine unusable, and the waiting request then
        // fails through its listener in speakInternal.
        available = status==TextToSpeech.SUCCESS;
        // The params, not the text, mark a waiting request, so a request whose text was null is
        // still replayed.
        if(pendingParams!=null){
            speakInternal(pendingText, pendingParams);
            pendingText = null;
            pendingParams = null;
        }
    }

    private void speakInternal(String text, final SpeakParams params){
        // Reached only once onInit has set available, so unboxing here always sees a non-null
        // value.
        if(!available){
            if(params.listener!=null){
                params.listener.onError();
            }
            return;
        }
        tts.setSpeechRate(params.speed);
        tts.setPitch(params.pitch);
        Bundle bundle = new Bundle();
        bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, params.volume);
        // A new listener is set per utterance, as QUEUE_FLUSH makes a new utterance replace the one
        // being spoken.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                if(params.listener!=null){
                    params.listener.onSuccess();
                }
            }

            @Override
            public void onError(String utteranceId) {
                if(params.listener!=null){
                    params.listener.onError();
                }
            }
        });
        // A non-SUCCESS return means the request was not queued, so the listener is told of the
        // failure here.
        if(tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, params.voice)!=TextToSpeech.SUCCESS && params.listener!=null){
            params.listener.onError();
        }
    }

    @Override
    public synchronized void speak(String text, SpeakParams params) {
        // Rebinds if destroy dropped the engine; on a fresh bind available becomes null and this
        // request waits for onInit.
        initTts();
        if(available==null){
            pendingText = text;
            pendingParams = params;
            return;
        }
        speakInternal(text, params);
    }

    @Override
    public void speakDefault(String text) {
        // Passes null for every option and no listener, so nothing reports when this utterance
        // ends.
        this.speak(text, createParams(null, null, null, null, null));
    }

    @Override
    public SpeakParams createParams(Float speed, Float pitch, Float volume, String voice, SpeakListener listener) {
        // Rate and pitch 1 are the system's normal ones, volume 1 the loudest.
        SpeakParams.setDefaults(defaultSpeed, defaultPitch, defaultVolume);
        return new SpeakParams(speed, pitch, volume, voice, listener);
    }

    @Override
    public synchronized void destroy() {
        if(tts==null){
            return;
        }
        tts.stop();
        tts.shutdown();
        tts = null;
        // Dropped so that a later engine's onInit does not replay a request made before destroy.
        pendingText = null;
        pendingParams = null;
    }

    @Override
    public synchronized void stop() {
        // Clearing the waiting request keeps onInit from speaking it once the engine answers.
        pendingText = null;
        pendingParams = null;
        if(tts!=null){
            tts.stop();
        }
    }
}
