/*
 * Contract shared by the speech output engines: speak with or without params, build params, and
 * stop or destroy.
 */
package cc.dormerex.lib_audio.speak;

public interface SpeakEngine {
    public void speak(String text, final SpeakParams params);
    public void speakDefault(String text);
    public SpeakParams createParams(Float speed, Float pitch, Float volume, String voice, SpeakListener listener);
    public void destroy();
    public void stop();
}
