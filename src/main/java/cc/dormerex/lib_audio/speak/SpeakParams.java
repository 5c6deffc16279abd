/*
 * Holds one utterance's speed, pitch, volume, voice and listener. Any null argument is taken from
 * class-wide defaults that setDefaults overwrites.
 */
package cc.dormerex.lib_audio.speak;

public class SpeakParams {
    float speed;
    float pitch;
    float volume;
    String voice;

    SpeakListener listener;

    /**
     * Zero or null until setDefaults is first called.
     */
    private static String defaultVoice;
    private static float defaultSpeed;
    private static float defaultPitch;
    private static float defaultVolume;

    public static void setDefaults(float speed, float pitch, float volume){
        SpeakParams.defaultSpeed = speed;
        SpeakParams.defaultPitch = pitch;
        SpeakParams.defaultVolume = volume;
        // The default voice is the millisecond clock modulo 100 as text: a clock ending in 1234
        // gives "34".
        SpeakParams.defaultVoice = String.valueOf((int) (System.currentTimeMillis()%100));
    }

    public SpeakParams(Float speed, Float pitch, Float volume, String voice, SpeakListener listener){
        this.speed = speed==null?defaultSpeed:speed;
        this.pitch = pitch==null?defaultPitch:pitch;
        this.volume = volume==null?defaultVolume:volume;
        this.voice = voice==null?defaultVoice:voice;

        this.listener = listener;
    }
}
