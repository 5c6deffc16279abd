/*
 * Drives the Flutter audio method channel through the host. The Flutter screen is opened first,
 * then the Dart side's speak and stop calls are sent as `dart` script lines and their printed
 * output is checked.
 */
package audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import start.Host;

/**
 * The Flutter audio channel: the Dart side's speak plays the key's sound once the engine that
 * MainActivity warmed shows in the app's Flutter screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterAudioPluginTest {

    @Test
    public void dartSpeakPlaysTheKeySound() throws Exception {
        Host host = Host.start();
        host.run("start LocalFlutterActivity flutter_screen_data={\"page\":\"scale\"}");

        List<String> lines = host.run("dart flutter_audio_plugin/methods speak {\"text\":\"5\"}");
        // Only the last two printed lines are compared. Key "5" plays bdtts_emotion_6, the sound
        // numbered one higher than the digit, and the call answers null.
        assertEquals(List.of("sound: bdtts_emotion_6", "dart: ok null"), lines.subList(lines.size() - 2, lines.size()));
        lines = host.run("dart flutter_audio_plugin/methods stop null");
        assertEquals("dart: ok null", lines.get(lines.size() - 1));
    }
}
