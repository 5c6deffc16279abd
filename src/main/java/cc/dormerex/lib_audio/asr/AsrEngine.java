/*
 * Contract for every recognition engine: start with a callback and params, then stop, cancel or
 * destroy. Readiness, volume, results and errors come back through AsrCallback.
 */
package cc.dormerex.lib_audio.asr;

public interface AsrEngine {

    interface AsrCallback{
        void onError(Exception e);
        void onVolume(int volume);
        void onReady();
        void onResult(String result, boolean isFinal);
        void onFinish();
    }
    interface AsrOptions{}

    default AsrParams defaultParams(){
        return new AsrParams();
    }
    default void configure(String command, String value, AsrOptions options){

    }
    void start(AsrCallback callback, AsrParams params);
    void cancel();
    void destroy();
    void stop();
}
