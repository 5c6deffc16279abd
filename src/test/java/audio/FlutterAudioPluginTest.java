package audio;

import static org.junit.Assert.assertEquals;

import app.update.ServerUrl;

import cc.dormerex.producermanage.LocalFlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import start.Host;

/**
 * The Flutter audio channel: the Dart side's speak plays the key's sound once the engine shows in
 * the app's Flutter screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterAudioPluginTest {

    @Test
    public void dartSpeakPlaysTheKeySound() throws Exception {
        Host host = Host.startWith();
        // the cached engine and its audio plugin, as MainActivity makes them
        FlutterEngine engine = new FlutterEngine(host.app());
        engine.getPlugins().add(new FlutterAudioPlugin());
        FlutterEngineCache.getInstance().put("producer_engine_" + ServerUrl.getHost2(host.app()), engine);
        Robolectric.buildActivity(LocalFlutterActivity.class).setup();

        List<String> lines = host.run("dart flutter_audio_plugin/methods speak {\"text\":\"5\"}");
        assertEquals(List.of("sound: bdtts_emotion_6", "dart: ok null"), lines.subList(lines.size() - 2, lines.size()));
        lines = host.run("dart flutter_audio_plugin/methods stop null");
        assertEquals("dart: ok null", lines.get(lines.size() - 1));
    }
}
