/*
 * Drives speech recognition engines chosen by type, creating each engine on first use and caching
 * it in a map. start asks for the record-audio permission until one request succeeds and remembers
 * the grant in a flag. After that it hands the callback and params to the cached engine. cancel,
 * stop and configure go straight to the cached engine, and destroy reaches every engine created so
 * far.
 */
package cc.dormerex.lib_audio.asr;

import android.Manifest;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import permission.PermissionRequester;

import java.util.HashMap;
import java.util.Map;

public class Asr {

    /**
     * Each constant carries an integer code so a caller can pick an engine from a stored number.
     */
    @Keep
    public enum AsrType{
        _IFLY(0),
        BAIDU(1);
        final int value;
        AsrType(int value){
            this.value = value;
        }
        /**
         * Scans the constants in order. A null or unmatched code yields defValue: fromValue(1,
         * _IFLY) gives BAIDU, and fromValue(7, _IFLY) gives _IFLY.
         */
        public static AsrType fromValue(Integer value, AsrType defValue){
            if(value!=null){
                for (AsrType type : values()) {
                    if(type.value==value){
                        return type;
                    }
                }
            }
            return defValue;
        }
    }
    /**
     * Set only by a successful request, so later starts skip the permission prompt.
     */
    private boolean permissionGranted = false;
    private AppCompatActivity activity;
    private final PermissionRequester permissions;
    private final HashMap<AsrType, AsrEngine> engines = new HashMap<>();
    public Asr(AppCompatActivity activity) {
        this.activity = activity;
        permissions = new PermissionRequester(activity);
    }

    private void startEngine(AsrType type, AsrEngine.AsrCallback callback, AsrParams params){
        getEngine(type).start(callback, params);
    }

    /**
     * Only BAIDU has a construction case, so only that type gets a map entry. For any other type
     * get returns null.
     */
    private AsrEngine getEngine(AsrType type){
        if(engines.get(type)==null){
            switch (type){
                case BAIDU:
                    engines.put(AsrType.BAIDU, new BaiduAsr(activity));
                    break;
            }
        }
        return engines.get(type);
    }

    public void cancel(AsrType type){
        getEngine(type).cancel();
    }

    /**
     * Entries stay in the map after destroy, so a later getEngine returns the same engine
     * instance, which then rebuilds its SDK state on its next start.
     */
    public void destroy(){
        for (Map.Entry<AsrType, AsrEngine> entry : engines.entrySet()) {
            entry.getValue().destroy();
        }
    }

    public void start(AsrType type, AsrEngine.AsrCallback callback, AsrParams params){
        if(permissionGranted){
            startEngine(type, callback, params);
        }else{
            permissions.setRationale("录音", "语音识别")
                    .request(Manifest.permission.RECORD_AUDIO, new PermissionRequester.PermissionCallback() {
                        @Override
                        public void onSuccess() {
                            permissionGranted = true;
                            startEngine(type, callback, params);
                        }

                        @Override
                        public boolean onDenied() {
                            // On denial the caller hears only onError, and the engine is never
                            // started.
                            callback.onError(new Exception("no permission"));
                            return false;
                        }
                    });
        }
    }

    public void stop(AsrType type){
        getEngine(type).stop();
    }

    public void configure(AsrType type, String key, String value, AsrEngine.AsrOptions options){
        getEngine(type).configure(key, value, options);
    }

}
