/*
 * Tests the Audio plugin as the page calls it through the host: speaking and stopping through the
 * system TextToSpeech, Baidu synthesis, number keys that play sounds, voice input driven by
 * `speech` script events, and the plugin's permission and argument rules. Events and replies can
 * arrive after a call returns, so until repeats short waits until the expected line appears. The
 * tests then compare printed lines. Reply numbers count every call in a test, listen calls
 * included, on a host started fresh before each test.
 */
package cc.dormerex.lib_audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import start.Host;

/**
 * The Audio plugin as the page calls it: speech through the system TextToSpeech and the key
 * sounds, voice input with its events, and the rules of its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCapPluginTest {

    private Host host;

    @Before
    public void start() throws Exception {
        // A fresh host for each test, so reply numbering restarts at #1.
        host = Host.start();
    }

    @Test
    public void speaksThroughTheSystemTtsAndStops() throws Exception {
        // The text goes to the system engine, which the voice shadow prints as "tts: " followed by
        // the text.
        List<String> lines = host.run("call Audio.speak {\"text\":\"今日收购 12 斤\",\"rate\":1.5}");
        assertTrue(lines.toString(), lines.contains("tts: 今日收购 12 斤"));
        assertTrue(lines.toString(), lines.contains("<- Audio.speak #1 ok {}"));

        lines = host.run("call Audio.speakStop {}");
        assertTrue(lines.toString(), lines.contains("tts: stop"));
        assertTrue(lines.toString(), lines.contains("<- Audio.speakStop #2 ok {}"));

        // Baidu synthesis answers each text from its engine's events
        assertTrue(host.run("call Audio.speak {\"type\":2,\"text\":\"hi\"}").contains("<- Audio.speak #3 ok {}"));
        // type 2 selects Baidu synthesis; each text is answered ok, this one as call #4.
        assertTrue(host.run("call Audio.speak {\"type\":2,\"text\":\"再见\"}").contains("<- Audio.speak #4 ok {}"));
    }

    @Test
    public void numberKeysPlayTheirSounds() throws Exception {
        // Each key with the sound it plays: digits play the sound numbered one higher, and "20"
        // plays the clear sound.
        String[][] keySounds = {
            {"0", "bdtts_emotion_1"}, {"9", "bdtts_emotion_10"}, {".", "bdtts_emotion_point"},
            {"删除", "bdtts_emotion_delete"}, {"clear", "bdtts_emotion_clr"}, {"beep", "beep"},
            {"×", "bdtts_emotion_times"}, {"确认", "bdtts_emotion_confirm"}, {"20", "bdtts_emotion_clear"},
        };
        for (String[] keySound : keySounds) {
            // Waits for the key's sound, then checks that it is the only sound printed for that
            // call.
            assertEquals(keySound[0], List.of("sound: " + keySound[1]), sounds(until(key(keySound[0]), "sound: ")));
        }
        // a key that is no number plays nothing, and is answered: the next sound is the next key's
        List<String> lines = host.run(key("abc"));
        // The nine keys above were calls #1 to #9, so "abc" is #10, and it is answered ok without
        // a sound.
        assertTrue(lines.toString(), lines.contains("<- Audio.speak #10 ok {}"));
        // Only one sound appears across "abc" and "1", and it is the sound for "1", so "abc"
        // played none.
        lines.addAll(until(key("1"), "sound: "));
        assertEquals(List.of("sound: bdtts_emotion_2"), sounds(lines));
    }

    @Test
    public void speechStartEventsReachThePage() throws Exception {
        // Five listen calls, one for each voice event, made before any start.
        for (String event : new String[]{"onBeginOfSpeech", "onResultOfSpeech", "onVolumeChanged",
                "onEndOfSpeech", "onErrorOfSpeech"}) {
            host.listen("Audio", event);
        }
        // The first start asks for the recording permission, and the answer is given on the next
        // line.
        until("call Audio.speechStart {\"vadEos\":2000}", "permission: asked android.permission.RECORD_AUDIO");
        assertEquals("<- event Audio.onBeginOfSpeech {}", last(until("allow", "<- event Audio.onBeginOfSpeech")));

        // A 50 percent level from the service reaches the page as volume 15, and the event is the
        // second printed line.
        assertEquals("<- event Audio.onVolumeChanged {\"volume\":15}",
                host.run("speech asr.volume {\"volume-percent\":50}").get(1));
        List<String> lines = host.run("speech asr.partial {\"result_type\":\"partial_result\",\"best_result\":\"一二\"}");
        // A partial result prints a single line, and no event reaches the page.
        assertEquals(1, lines.size());
        // Only a final result is passed on, marked isLast.
        assertEquals("<- event Audio.onResultOfSpeech {\"text\":\"一二三\",\"isLast\":true}",
                host.run("speech asr.partial {\"result_type\":\"final_result\",\"best_result\":\"一二三\"}").get(1));
        assertEquals("<- event Audio.onEndOfSpeech {}", host.run("speech asr.finish {\"error\":0}").get(1));

        // A second start asks nothing more; stopping it ends in the service's answer, here no result.
        assertFalse(until("call Audio.speechStart {}", "<- event Audio.onBeginOfSpeech {}")
                .contains("permission: asked android.permission.RECORD_AUDIO"));
        // Stopping a session that had no result ends in an error event carrying the service's
        // message.
        assertEquals("<- event Audio.onErrorOfSpeech {\"message\":\"java.lang.Exception: no recognition result\"}",
                last(until("call Audio.speechStop {}", "<- event Audio.onErrorOfSpeech")));

        // A session given its final result and then stopped ends with no error
        until("call Audio.speechStart {}", "<- event Audio.onBeginOfSpeech {}");
        host.run("speech asr.partial {\"result_type\":\"final_result\",\"best_result\":\"四\"}");
        // With a final result given first, stop ends in the end event instead of an error.
        assertEquals("<- event Audio.onEndOfSpeech {}", last(until("call Audio.speechStop {}", "<- event Audio.onEndOfSpeech")));
        // A cancelled session gets nothing more
        until("call Audio.speechStart {}", "<- event Audio.onBeginOfSpeech {}");
        host.run("call Audio.speechCancel {}");
        // After cancel, a final result prints one line and no event.
        assertEquals(1, host.run("speech asr.partial {\"result_type\":\"final_result\",\"best_result\":\"五\"}").size());
        // Nor does a session still running when the app closes
        until("call Audio.speechStart {}", "<- event Audio.onBeginOfSpeech {}");
        host.run("restart");
        // After restart, the old app's session sends the page nothing.
        assertEquals(1, host.run("speech asr.partial {\"result_type\":\"final_result\",\"best_result\":\"六\"}").size());
    }

    @Test
    public void refusedRecordingIsAnErrorEvent() throws Exception {
        host.listen("Audio", "onErrorOfSpeech");
        until("call Audio.speechStart {}", "permission: asked");
        // Denying the recording permission ends the start in an error event.
        assertTrue(until("deny", "<- event Audio.onErrorOfSpeech").contains(
                "<- event Audio.onErrorOfSpeech {\"message\":\"java.lang.Exception: no permission\"}"));
    }

    @Test
    public void permissionsAndLexiconRules() throws Exception {
        JSONObject reply = host.call("Audio", "getPermissions", "{}");
        // Without a type, getPermissions is rejected.
        assertFalse(reply.getBoolean("success"));
        assertEquals("请传入权限类型", reply.getJSONObject("error").getString("message"));

        until("call Audio.getPermissions " + new JSONObject().put("type", AudioCapPlugin.RECORD_AUDIO),
                "permission: asked android.permission.RECORD_AUDIO");
        // The first getPermissions was call #1, so this one answers as #2, with granted false
        // after the denial.
        assertEquals("<- Audio.getPermissions #2 ok {\"granted\":false}",
                last(until("deny", "<- Audio.getPermissions")));

        // An empty lexicon name is rejected.
        reply = host.call("Audio", "updateLexicon", "{\"lexiconName\":\"\"}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("请传入正确的参数", reply.getJSONObject("error").getString("message"));
    }

    private static String key(String text) throws Exception {
        // type 1 makes speak play the key's sound for the text.
        return "call Audio.speak " + new JSONObject().put("type", 1).put("text", text);
    }

    private static List<String> sounds(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("sound: ")).collect(Collectors.toList());
    }

    /**
     * Runs the line, then lets the app run until it printed a line that starts with prefix (at
     * most 5 s); returns what it printed.
     */
    private List<String> until(String line, String prefix) throws Exception {
        List<String> lines = new ArrayList<>(host.run(line));
        // 100 rounds of 50 ms make the 5 s limit. Running out of rounds returns the lines so far
        // without failing, which leaves the check to the caller.
        for (int i = 0; i < 100 && lines.stream().noneMatch(printed -> printed.startsWith(prefix)); i++) {
            lines.addAll(host.run("wait 50"));
        }
        return lines;
    }

    private static String last(List<String> lines) {
        // Returns null when nothing was printed.
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }
}
