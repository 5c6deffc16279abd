/*
 * Exercises the SharePlus and WeChat plugins through a Host while an instrumentation monitor
 * records every activity the app starts. Share calls are checked by opening the recorded chooser
 * intent, reading its inner send intent, and reading the shared files back from the folder the
 * provider serves. Each test must begin with start(), which resets the provider cache and installs
 * the monitor. Replies to calls that end in a picked app or a cancel are read from what the
 * scripted "chooser" step prints.
 */
package cc.dormerex.lib_share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import screenshot.WebViewScreenshot;
import start.Host;

/**
 * J18 SharePlus, J19 WeChat (the SDK finds no WeChat app here), J20 getImageFromHtml.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareWeChatTest {
    /**
     * Filled by the monitor in start() in the order the intents are started, and read by index
     * through started(host, n); each test instance has its own list.
     */
    private final List<Intent> started = new ArrayList<>();

    private Host start() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has its own folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The Host is started only after the cache is cleared, so the provider sees this test's
        // folders.
        Host host = Host.start();
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().addMonitor(
                new Instrumentation.ActivityMonitor() {
                    @Override
                    public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                        started.add(intent);
                        return null;
                    }
                });
        return host;
    }

    /** The n-th activity the app started (from 0), once it is started. */
    private Intent started(Host host, int n) throws Exception {
        // Pumps the host up to 250 times and stops early once intent n has arrived, because the
        // app may start activities after the call has returned.
        for (int i = 0; i < 250 && started.size() <= n; i++) {
            host.pump(20);
        }
        // If the intent never arrived, this throws IndexOutOfBoundsException, which fails the
        // test.
        return started.get(n);
    }

    private static String read(Uri uri) throws Exception {
        // Maps a shared content URI back to its file by the last path segment only, so it works
        // only for files the plugin wrote directly into shareData.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "shareData");
        return new String(Files.readAllBytes(new File(dir, uri.getLastPathSegment()).toPath()), "UTF-8");
    }

    @Test
    public void shareSendsTextLinkAndFilesToThePickedApp() throws Exception {
        Host host = start();
        // Text and url together, plus one file as a data URL and one as bare base64; both file
        // forms are decoded into files the test can read back.
        host.call("SharePlus", "share", "{\"text\":\"hello\",\"url\":\"https://example.com/p\","
                + "\"files\":[\"data:text/plain;base64,aGVsbG8=\",\"aGk=\"]}");

        Intent chooser = started(host, 0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Two files make the inner intent ACTION_SEND_MULTIPLE rather than a single send.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The text and url are joined with a single space into one EXTRA_TEXT.
        assertEquals("hello https://example.com/p", send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertEquals("cc.dormerex.producermanage.fileprovider", files.get(0).getAuthority());
        assertEquals("hello", read(files.get(0)));
        assertEquals("hi", read(files.get(1)));

        // Picking a target in the chooser resolves the call, and activityType is the package part
        // of the picked component.
        String out = host.run("chooser com.example.notes/.ShareActivity").toString();
        assertTrue(out, out.contains("SharePlus.share #1 ok {\"success\":true,\"activityType\":\"com.example.notes\"}"));

        // a file that the Download plugin saved into Downloads, by its path
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "price-list.pdf");
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), "PDF".getBytes("UTF-8"));
        host.call("SharePlus", "share", "{\"files\":[\"file://" + downloaded.getPath() + "\"]}");
        Uri file = started(host, 1).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = host.app().getContentResolver().openInputStream(file)) {
            assertEquals("PDF", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void shareTextCancelledAndFileByLinkDownloaded() throws Exception {
        Host host = start();
        // shareText sends only text, so the chooser's inner intent carries EXTRA_TEXT and no
        // stream.
        host.call("SharePlus", "shareText", "{\"text\":\"only text\"}");
        assertEquals("only text", started(host, 0).<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT));
        // Cancelling the chooser still resolves the call (not a rejection), with success false and
        // a message.
        String out = host.run("chooser cancel").toString();
        assertTrue(out, out.contains("#1 ok {\"success\":false,\"error_message\":\"用户取消分享\"}"));

        // shareXFileByLink first downloads the file from the test backend, then shares the
        // downloaded copy through the same chooser path.
        host.call("SharePlus", "shareXFileByLink", "{\"url\":\"" + host.backend().url() + "/download/update.apk\"}");
        Intent send = started(host, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file keeps the link's last path segment as its name, and read() gets the body
        // the backend served.
        assertEquals("update.apk", file.getLastPathSegment());
        assertEquals("APK", read(file));
        out = host.run("chooser com.example.mail/.Compose").toString();
        assertTrue(out, out.contains("#2 ok {\"success\":true,\"activityType\":\"com.example.mail\"}"));
        // a link whose name has no extension keeps that name
        host.call("SharePlus", "shareXFileByLink", "{\"url\":\"" + host.backend().url() + "/api/producer/check-update\"}");
        assertEquals("check-update", started(host, 2).<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getLastPathSegment());
    }

    @Test
    public void shareRefusesWhatItCannotSend() throws Exception {
        Host host = start();
        // Each refusal is returned as an error object on the call's reply; a call with no text,
        // url or files is refused before anything else happens.
        assertEquals("必须传入消息、链接或文件", host.call("SharePlus", "share", "{}")
                .getJSONObject("error").getString("message"));
        // Only some URL schemes are accepted; an ftp link is refused.
        assertEquals("链接格式不支持", host.call("SharePlus", "share", "{\"url\":\"ftp://example.com/a\"}")
                .getJSONObject("error").getString("message"));
        // a file outside the share folder gives no file, and no chooser opens
        assertEquals("文件为空，无法分享", host.call("SharePlus", "share", "{\"files\":[\"file:///etc/hosts\"]}")
                .getJSONObject("error").getString("message"));
        // A fileName that climbs out of the target folder with ../ makes the download fail with an
        // error rather than write the file.
        assertEquals("下载文件错误", host.call("SharePlus", "shareXFileByLink",
                "{\"url\":\"aGk=\",\"fileName\":\"../outside.txt\"}").getJSONObject("error").getString("message"));
        // None of the refused calls above opened a chooser or any other activity.
        assertTrue(started.isEmpty());
        // An empty string counts as no text for shareText; this check comes after the started
        // check, so that check does not cover it.
        assertEquals("文字为空，无法分享", host.call("SharePlus", "shareText", "{\"text\":\"\"}")
                .getJSONObject("error").getString("message"));
    }

    @Test
    public void weChatCallsReachTheSdkWhichFindsNoWeChatApp() throws Exception {
        Host host = start();
        // Login before the SDK is set up only shows a toast; the call gets no reply line, so the
        // page's call stays open.
        String login = host.run("call WeChat.login {}").toString();
        assertEquals("尚未完成初始化", ShadowToast.getTextOfLatestToast());
        assertFalse(login, login.contains("<- WeChat.login"));

        // The share call resolves with success even though the SDK cannot reach the app; the logs
        // show the request got as far as the helper and that the SDK found no registration.
        JSONObject reply = host.call("WeChat", "shareUrlToTimeline",
                "{\"url\":\"https://example.com/a\",\"title\":\"T\",\"description\":\"D\",\"imageUrl\":\"/none.png\"}");
        assertTrue(reply.getBoolean("success"));
        assertTrue(ShadowLog.getLogsForTag("WxApiHelper").stream().anyMatch(log -> log.msg.equals("start share url timeline")));
        assertTrue(ShadowLog.getLogsForTag("WxApiUtils").stream().anyMatch(log -> log.msg.equals("not register wechat")));
    }

    @Test
    public void getImageFromHtmlGivesPngDataUrl() throws Exception {
        Host host = start();
        // Two different HTML snippets, run one after the other, check that the renderer can be
        // used more than once.
        for (String html : new String[]{"<p>Hello <b>world</b></p>", "<div>again &amp; again</div>"}) {
            String url = host.call("WeChat", "getImageFromHtml", new JSONObject().put("html", html).toString())
                    .getJSONObject("data").getString("base64");
            assertTrue(url.startsWith("data:image/png;base64,"));
            byte[] png = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
            // 0x89 is the first byte of the PNG file signature, so the data really is PNG and not
            // just labelled as PNG.
            assertEquals((byte) 0x89, png[0]);
            Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertNotNull(bitmap);
            assertTrue(bitmap.getWidth() > 0 && bitmap.getHeight() > 0);
        }
        // Input that is not HTML is refused rather than rendered as plain text.
        assertEquals("内容不是HTML，无法生成图片", host.call("WeChat", "getImageFromHtml", "{\"html\":\"plain text\"}")
                .getJSONObject("error").getString("message"));
        // the main screen started again: the one before is not kept
        host.run("restart");
        host.run("open");
        // The static instances map is keyed by Activity; after the restart and reopen, none of its
        // keys may be a destroyed activity.
        Map<Activity, ?> screenshots = ReflectionHelpers.getStaticField(WebViewScreenshot.class, "instances");
        assertFalse(screenshots.keySet().stream().anyMatch(Activity::isDestroyed));
    }
}
