/*
 * Routes speech requests to an output engine chosen by SpeakType, building each engine on first
 * use. One PermissionRequester is shared by the engines that request permissions. When params is
 * null, speak falls back to the engine's own defaults. stop and destroy reach every engine built
 * so far.
 */
package cc.dormerex.lib_audio.speak;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import permission.PermissionRequester;

import java.util.HashMap;
import java.util.Map;

/**
 * Speech output entry point. It keeps one engine per type until destroy.
 */
public class Speak {

    /**
     * The integer codes let callers pick an engine from a stored number. fromValue returns
     * defValue for null or unknown codes: fromValue(2, TTS) gives BAIDU, and fromValue(5, TTS)
     * gives TTS.
     */
    @Keep
    public enum SpeakType{
        TTS(0),
        NUMBER(1),
        BAIDU(2);

        final int value;
        SpeakType(int value){
            this.value = value;
        }
        public static SpeakType fromValue(Integer value, SpeakType defValue){
            if(value!=null){
                for (SpeakType type : values()) {
                    if(type.value==value){
                        return type;
                    }
                }
            }
            return defValue;
        }
    }
    private final HashMap<SpeakType, SpeakEngine> engines = new HashMap<>();
    private final AppCompatActivity activity;
    private final PermissionRequester permissions;
    public Speak(AppCompatActivity activity) {
        this.activity = activity;
        permissions = new PermissionRequester(activity);
        // The number engine is built eagerly, so stop and destroy always reach it even if it was
        // never used.
        engines.put(SpeakType.NUMBER, new NumberSpeak(activity));
    }
    private SpeakEngine getEngine(SpeakType type){
        if(engines.get(type)==null){
            switch (type){
                case TTS:
                    engines.put(SpeakType.TTS, new TtsSpeak(activity, permissions));
                    break;
                case NUMBER:
                    engines.put(SpeakType.NUMBER, new NumberSpeak(activity));
                    break;
                case BAIDU:
                    engines.put(SpeakType.BAIDU, new BaiduSpeak(activity, permissions));
                    break;
            }
        }
        return engines.get(type);
    }

    /**
     * Entries remain after destroy, so a later getEngine returns the same instance. The number and
     * Baidu engines re-initialize lazily on their next use.
     */
    public void destroy(){
        for (Map.Entry<SpeakType, SpeakEngine> entry : engines.entrySet()) {
            entry.getValue().destroy();
        }
    }

    public SpeakParams createParams(SpeakType type, Float speed, Float pitch, Float volume, String voice, SpeakListener listener){
        SpeakEngine engine = getEngine(type);
        if(engine==null) return null;
        return engine.createParams(speed, pitch, volume, voice, listener);
    }

    public void speak(String text, SpeakType type, SpeakParams params){
        SpeakEngine engine = getEngine(type);
        if(engine!=null) {
            if (params == null) {
                engine.speakDefault(text);
            } else {
                engine.speak(text, params);
            }
        }
    }
    public void stop(){
        for (Map.Entry<SpeakType, SpeakEngine> entry : engines.entrySet()) {
            entry.getValue().stop();
        }
    }
}
