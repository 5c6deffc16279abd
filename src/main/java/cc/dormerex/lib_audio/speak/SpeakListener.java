/*
 * Declares the two callbacks that TtsSpeak invokes on the listener a SpeakParams carries.
 */
package cc.dormerex.lib_audio.speak;

/**
 * How an engine reports the end of one utterance: spoken to its end, or failed.
 */
public interface SpeakListener {
    void onSuccess();
    void onError();
}
