package cc.dormerex.lib_audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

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
    public void start() {
        host = Host.startWith(AudioCapPlugin.class);
    }

    @Test
    public void speaksThroughTheSystemTtsAndStops() throws Exception {
        List<String> lines = host.run("call Audio.speak {\"text\":\"今日收购 12 斤\",\"rate\":1.5}");
        assertTrue(lines.toString(), lines.contains("tts: 今日收购 12 斤"));
        assertTrue(lines.toString(), lines.contains("<- Audio.speak #1 ok {}"));

        lines = host.run("call Audio.speakStop {}");
        assertTrue(lines.toString(), lines.contains("tts: stop"));
        assertTrue(lines.toString(), lines.contains("<- Audio.speakStop #2 ok {}"));
    }

    @Test
    public void numberKeysPlayTheirSounds() throws Exception {
        String[][] keySounds = {
            {"0", "bdtts_emotion_1"}, {"9", "bdtts_emotion_10"}, {".", "bdtts_emotion_point"},
            {"删除", "bdtts_emotion_delete"}, {"clear", "bdtts_emotion_clr"}, {"beep", "beep"},
            {"×", "bdtts_emotion_times"}, {"确认", "bdtts_emotion_confirm"}, {"20", "bdtts_emotion_clear"},
        };
        for (String[] keySound : keySounds) {
            send("speak", new JSONObject().put("type", 1).put("text", keySound[0]));
            List<String> lines = until("sound: ");
            assertEquals(keySound[0], "sound: " + keySound[1], lines.get(lines.size() - 1));
        }
        send("speak", new JSONObject().put("type", 1).put("text", "abc"));
        send("speak", new JSONObject().put("type", 1).put("text", "1"));
        // a key that is no number plays nothing: the next sound is the next key's
        assertEquals(List.of("sound: bdtts_emotion_2"),
                until("sound: ").stream().filter(line -> line.startsWith("sound: ")).collect(Collectors.toList()));
    }

    @Test
    public void speechStartEventsReachThePage() throws Exception {
        for (String event : new String[]{"onBeginOfSpeech", "onResultOfSpeech", "onVolumeChanged",
                "onEndOfSpeech", "onErrorOfSpeech"}) {
            send("addListener", new JSONObject().put("eventName", event));
        }
        send("speechStart", new JSONObject().put("vadEos", 2000));
        until("permission: asked android.permission.RECORD_AUDIO");
        assertEquals("<- Audio.addListener #onBeginOfSpeech ok {}", last(until("allow", "<- Audio.addListener #onBeginOfSpeech")));

        assertEquals("<- Audio.addListener #onVolumeChanged ok {\"volume\":15}",
                host.run("speech asr.volume {\"volume-percent\":50}").get(1));
        List<String> lines = host.run("speech asr.partial {\"result_type\":\"partial_result\",\"best_result\":\"一二\"}");
        assertEquals(1, lines.size());
        assertEquals("<- Audio.addListener #onResultOfSpeech ok {\"text\":\"一二三\",\"isLast\":true}",
                host.run("speech asr.partial {\"result_type\":\"final_result\",\"best_result\":\"一二三\"}").get(1));
        assertEquals("<- Audio.addListener #onEndOfSpeech ok {}", host.run("speech asr.finish {\"error\":0}").get(1));

        // A second start asks nothing more; stopping it ends in the service's answer, here no result.
        send("speechStart", new JSONObject());
        assertFalse(until("<- Audio.addListener #onBeginOfSpeech ok {}").contains("permission: asked android.permission.RECORD_AUDIO"));
        send("speechStop", new JSONObject());
        assertEquals("<- Audio.addListener #onErrorOfSpeech ok {\"message\":\"java.lang.Exception: no recognition result\"}",
                last(until("<- Audio.addListener #onErrorOfSpeech")));
    }

    @Test
    public void refusedRecordingIsAnErrorEvent() throws Exception {
        send("addListener", new JSONObject().put("eventName", "onErrorOfSpeech"));
        send("speechStart", new JSONObject());
        until("permission: asked");
        assertTrue(until("deny", "<- Audio.addListener #onErrorOfSpeech").contains(
                "<- Audio.addListener #onErrorOfSpeech ok {\"message\":\"java.lang.Exception: no permission\"}"));
    }

    @Test
    public void permissionsAndLexiconRules() throws Exception {
        JSONObject reply = host.call("Audio", "getPermissions", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("请传入权限类型", reply.getJSONObject("error").getString("message"));

        send("getPermissions", new JSONObject().put("type", AudioCapPlugin.RECORD_AUDIO));
        until("permission: asked android.permission.RECORD_AUDIO");
        assertEquals("<- Audio.getPermissions #getPermissions ok {\"granted\":false}",
                last(until("deny", "<- Audio.getPermissions")));

        reply = host.call("Audio", "updateLexicon", "{\"lexiconName\":\"\"}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("请传入正确的参数", reply.getJSONObject("error").getString("message"));
    }

    private List<String> until(String prefix) throws Exception {
        return until("wait 50", prefix);
    }

    /**
     * Runs the line, then lets the app run until it printed a line that starts with prefix (at
     * most 5 s); returns what it printed.
     */
    private List<String> until(String line, String prefix) throws Exception {
        List<String> lines = new ArrayList<>(host.run(line));
        for (int i = 0; i < 100 && lines.stream().noneMatch(printed -> printed.startsWith(prefix)); i++) {
            lines.addAll(host.run("wait 50"));
        }
        return lines;
    }

    private static String last(List<String> lines) {
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    /**
     * Posts a call as the page does, without waiting for a reply (listeners and "none" calls get
     * none); its callbackId is the method's name, or the event's for addListener.
     */
    private void send(String method, JSONObject options) throws Exception {
        JSONObject message = new JSONObject().put("callbackId", options.optString("eventName", method))
                .put("pluginId", "Audio").put("methodName", method).put("options", options);
        Object bridge = shadowOf(webView(host.front().getWindow().getDecorView())).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
    }

    private static WebView webView(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }
}
