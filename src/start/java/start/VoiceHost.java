/*
 * Stands in for the phone's speech and sound output and for the Baidu recognition service during
 * scripted runs. The `speech` script word is handled by run, which hands the event to
 * EventManagerFactory. The two Robolectric shadows replace TextToSpeech and SoundPool, so every
 * spoken text, stop and played sound becomes a printed line. All of this printing goes through
 * print, which keeps these lines in order with the app's own replies.
 */
package start;

import android.content.Context;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.SparseIntArray;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import com.baidu.speech.EventManagerFactory;

/**
 * Voice: the system's part. The system's TextToSpeech engine answers once bound, and what it
 * speaks is printed ("tts: <text>"), as is each sound a SoundPool plays ("sound: <raw name>"): the
 * two shadows below, registered in robolectric.properties. A stop of the speech prints "tts: stop".
 * `speech <event> [json]` delivers a recognition event as the Baidu service would, e.g.
 * `speech asr.partial {"result_type":"final_result","best_result":"..."}`.
 */
public class VoiceHost implements Host.Commands {

    /**
     * Returns false for any other word, so the host can offer the line to its other command
     * handlers.
     */
    @Override
    public boolean run(Host host, String word, String rest) {
        if (!word.equals("speech")) {
            return false;
        }
        // The split makes at most two parts, the event name and everything after it, so JSON with
        // spaces stays whole: "asr.finish {\"error\":0}" gives "asr.finish" and "{\"error\":0}",
        // and a bare "asr.finish" gets "{}" as its parameters.
        String[] event = rest.split("\\s+", 2);
        EventManagerFactory.deliver(event[0], event.length > 1 ? event[1] : "{}");
        return true;
    }

    /**
     * Printed on the main thread, as the app's replies are, from whichever thread the app called.
     */
    static void print(String line) {
        // On the main thread the line prints at once; from any other thread it is queued and
        // appears only when the main looper next runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Page.print(line);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Page.print(line));
        }
    }

    @Implements(TextToSpeech.class)
    public static class Speaker extends ShadowTextToSpeech {
        /**
         * The real TextToSpeech behind this shadow, read for its private init listener.
         */
        @RealObject
        private TextToSpeech tts;

        @Implementation
        @Override
        protected int initTts() {
            // The listener is taken from the real object's private field and answered through a
            // post instead of directly, so onInit runs after the TextToSpeech constructor has
            // returned and the app holds its reference.
            TextToSpeech.OnInitListener listener = ReflectionHelpers.getField(tts, "mInitListener");
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
            return TextToSpeech.SUCCESS;
        }

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            print("tts: " + text);
            // Delegating keeps the base shadow's own record of the spoken text and its return
            // value.
            return super.speak(text, queueMode, params, utteranceId);
        }

        @Implementation
        @Override
        protected int stop() {
            print("tts: stop");
            return super.stop();
        }
    }

    @Implements(SoundPool.class)
    public static class Sounds extends ShadowSoundPool {
        /**
         * Maps each sound id to its raw resource id; load fills it so that _play can name what it
         * plays.
         */
        private final SparseIntArray resources = new SparseIntArray();

        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            int soundId = super.load(context, resId, priority);
            resources.put(soundId, resId);
            return soundId;
        }

        @Implementation
        @Override
        protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
            // SparseIntArray answers 0 for an id that was never loaded, and that prints as "none"
            // instead of going to a resource lookup.
            int resId = resources.get(soundId);
            print("sound: " + (resId == 0 ? "none" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resId)));
            return super._play(soundId, leftVolume, rightVolume, priority, loop, rate);
        }
    }
}
