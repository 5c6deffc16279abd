/*
 * Bundles one synthesizer and one recognizer built from the same activity, and holds a
 * process-wide static configuration. setConfig stores the config and sets the initialized flag;
 * getConfig and isInitialized read them back. release destroys both workers; the plugin calls it
 * when it is destroyed.
 */
package cc.dormerex.lib_audio;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_audio.asr.Asr;
import cc.dormerex.lib_audio.speak.Speak;

public class AudioEngine {
    public Speak speaker;
    public Asr recognizer;
    private static AudioConfig config;
    /**
     * Set to true only by setConfig and never reset; false until setConfig is first called.
     */
    private static boolean initialized = false;

    public AudioEngine(AppCompatActivity activity) {
        this.speaker = new Speak(activity);
        this.recognizer = new Asr(activity);
    }

    public static AudioConfig getConfig() {
        return config;
    }

    public static void setConfig(Application application, AudioConfig config) {
        AudioEngine.config = config;
        AudioEngine.initialized = true;
    }

    public static Boolean isInitialized() {
        return AudioEngine.initialized;
    }

    public void release() {
        // The speaker is destroyed before the recognizer.
        this.speaker.destroy();
        this.recognizer.destroy();
    }

    public static class AudioConfig {
        public AudioConfig(ConfigBuilder builder) {
        }

        public static class ConfigBuilder {
            public ConfigBuilder self() {
                return this;
            }
        }
    }
}
