/*
 * Drives the whole app in Robolectric through a Host that starts it, runs text commands (taps,
 * keys, page loads, waits, dialog buttons, restarts) and records every printed line. Each test
 * builds its own Host and checks those lines, the front activity and stored preferences; later
 * Hosts in one test see what earlier ones stored. Host.start() goes through the consent screen to
 * the main screen, while new Host() stops on the consent screen so its button can be tapped. The
 * keys helper turns letter strings into volume and back presses for the hidden server and
 * performance dialogs.
 */
package cc.dormerex.producermanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import app.update.PerformanceController;
import app.update.PreferenceStore;
import app.update.WebEngine;

import cc.dormerex.lib_webview.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import api.ApiClient;

import io.flutter.embedding.engine.FlutterEngineCache;

import start.Host;

/**
 * The app's start and shell (J1-J7), played through the start command's host.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Read by keys: U is volume up, D volume down and any other letter back, so this presses up,
     * up, down, down, up, down, up, down and then back to open the server dialog.
     */
    private static final String SERVER_KEYS = "UUDDUDUDB";
    /**
     * Opens the performance panel the same way; it differs from SERVER_KEYS only in starting with
     * three ups and three downs.
     */
    private static final String PANEL_KEYS = "UUUDDDUDUDB";

    /**
     * Returns everything the presses printed, built by appending each run result's text form, so
     * callers can only search it for substrings.
     */
    private static String keys(Host host, String keys) throws Exception {
        StringBuilder printed = new StringBuilder();
        for (char key : keys.toCharArray()) {
            String name = key == 'U' ? "VOLUME_UP" : key == 'D' ? "VOLUME_DOWN" : "BACK";
            printed.append(host.run("key KEYCODE_" + name));
        }
        return printed.toString();
    }

    /**
     * The splash overlay is taken to be any ImageView sitting directly in the activity's content
     * frame; deeper views are not searched.
     */
    private static boolean splashShown(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ImageView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works only while the front activity is a BridgeActivity; any other screen makes the cast
     * throw.
     */
    private static WebView webView(Host host) {
        return ((BridgeActivity) host.front()).getBridge().getWebView();
    }

    @Test
    public void firstStartAsksConsentThenOpensTheServersHomeWithItsPlugins() throws Exception {
        Host host = Host.start();
        String server = host.backend().url();
        Activity main = host.front();
        assertTrue(main instanceof MainActivity);
        assertEquals(WebEngine.WEBKIT, PreferenceStore.getKernel(main));
        assertTrue(PreferenceStore.getPrivacyProducer(main));
        // The web view loads homePath on the local backend, and the API client uses that same base
        // address.
        assertEquals(server + MainActivity.homePath, webView(host).getUrl());
        assertEquals(server, ApiClient.getBaseUrl());
        // A Flutter engine is already cached once start finishes, before any Flutter screen has
        // opened.
        assertTrue(FlutterEngineCache.getInstance().contains("producer_engine_127.0.0.1"));
        // J5: Android 13 and later ask for the notification permission.
        assertTrue(host.printed().contains("permission: asked android.permission.POST_NOTIFICATIONS"));
        // The splash overlay covers the page for two seconds.
        assertTrue(splashShown(main));
        // Waiting 2100 ms passes the two-second splash with 100 ms to spare.
        host.run("wait 2100");
        assertFalse(splashShown(main));
        // Each of the 28 registered plugins answers; an unknown one is rejected.
        for (String plugin : new String[]{"CapacitorSQLite", "Alipay", "App", "Album", "Bright", "Clipboard",
                "Contacts", "Haptics", "Keyboard", "ScreenShot", "WebSetting", "WebViewUtils", "Download", "Wifi",
                "Audio", "QrCode", "Printer", "WeChat", "Weight", "NewBrowserOverride", "Custom", "JiGuang",
                "JPush", "Hid", "Location", "LocalPrinter", "SharePlus", "Filesystem"}) {
            // Passing the plugin name as the message tells which plugin failed.
            assertTrue(plugin, host.call(plugin, "removeAllListeners", "{}").getBoolean("success"));
        }
        // A name no plugin was registered under answers with success false rather than throwing.
        assertFalse(host.call("Nothing", "removeAllListeners", "{}").getBoolean("success"));
    }

    @Test
    public void pageRequestsGoThroughTheResourceHandlerAndForeignLinksLeave() throws Exception {
        Host host = Host.start();
        // The first page load is printed as status, content type and the start of the body.
        assertTrue(host.printed().contains("page: load " + host.backend().url() + MainActivity.homePath
                + " -> 200 text/html <!DOCTYPE html>"));
        // a bundled asset; the easy-path index, which the server sends gzipped; a page left to the engine
        assertTrue(String.join("\n", host.run("page get $server/video-watermark.png")).contains("-> 200 image/png (123 bytes)"));
        assertTrue(String.join("\n", host.run("page get $server/easy/private/producer/orders")).contains("-> 200 text/html <!DOCTYPE html>"));
        assertTrue(host.run("page get $server/shop").contains("page: get " + host.backend().url() + "/shop -> loaded by the engine"));
        WebViewClient client = shadowOf(webView(host)).getWebViewClient();
        // Links to the app's own domains, with or without a port, stay in the web view (false);
        // any other host is taken out of it (true).
        assertFalse(client.shouldOverrideUrlLoading(webView(host), "https://shop.company.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(webView(host), "https://x.company-dev.example:3009/a"));
        assertTrue(client.shouldOverrideUrlLoading(webView(host), "https://elsewhere.example/a"));
        // The foreign link leaves as a VIEW intent, checked after letting 50 ms of posted work
        // run.
        assertTrue(host.run("wait 50").contains("started: android.intent.action.VIEW https://elsewhere.example/a"));
    }

    @Test
    public void decliningOnceShowsTheSecondPromptAndTwiceExits() throws Exception {
        // A bare Host stays on the consent screen instead of accepting it as Host.start does.
        Host host = new Host();
        host.run("tap privacy_action_button");
        // The first decline keeps the splash and relabels the same button to its exit wording; the
        // second tap on it finishes the splash.
        assertEquals("退出应用", ((TextView) host.view("privacy_action_button")).getText().toString());
        Activity splash = host.front();
        host.run("tap privacy_action_button");
        assertTrue(splash.isFinishing());
        // After two declines the main screen was never started and consent stays false.
        assertFalse(host.printed().contains("started: .MainActivity"));
        assertFalse(PreferenceStore.getPrivacyProducer(splash));
    }

    @Test
    public void aStoredKernelDecidesWhetherTheMainScreenNeedsTheSplash() throws Exception {
        // This first Host stores the system WebView kernel and the consent, which the later hosts
        // in this test read.
        Host host = Host.start();
        // A new process, X5 not set up yet, the main screen opened directly: with the system
        // WebView stored it goes on; with TBS stored it hands over to the splash.
        Host again = new Host();
        again.run("start MainActivity");
        assertTrue(again.front() instanceof MainActivity);
        // Storing TBS through the first host's app context is enough for the third host to see it.
        PreferenceStore.setKernel(host.app(), WebEngine.TBS);
        Host third = new Host();
        third.run("start MainActivity");
        assertTrue(third.printed().contains("started: .SplashActivity"));
        // The main screen either never comes to the front or is already finishing after handing
        // over.
        assertTrue(third.front() == null || third.front().isFinishing());
    }

    @Test
    public void backAsksThePageThenGoesBackThenOffersToExit() throws Exception {
        Host host = Host.start();
        // With the page set to consume back, the back key stays on the main screen and no exit
        // dialog appears.
        host.run("page back true");
        host.run("back");
        assertTrue(host.front() instanceof MainActivity);
        assertFalse(host.printed().contains("确定要退出吗？"));

        // Once the page stops consuming back, the web view's history is used first: back from the
        // orders page returns to homePath, and only the next back asks to exit.
        host.run("page back false");
        host.run("page open $server/easy/private/producer/orders");
        assertTrue(host.run("back").contains("page: back to " + host.backend().url() + MainActivity.homePath));

        assertTrue(String.join("\n", host.run("back")).contains("dialog: [确定要退出吗？, button 取消, button 退出]"));
        Activity main = host.front();
        // The positive button of the exit dialog finishes the main screen.
        host.run("button positive");
        assertTrue(main.isFinishing());
    }

    @Test
    public void serverSwitchIsStoredForTheNextStartAndAWrongKeyRestartsTheSequence() throws Exception {
        Host host = Host.start();
        // The presses are UUDDUDUU then DDUDUDB: the last two U followed by the rest would spell
        // SERVER_KEYS, so no dialog shows that a wrong key drops the whole run rather than keeping
        // a tail that could still match.
        assertFalse(keys(host, "UUDDUDUU" + SERVER_KEYS.substring(2)).contains("更改服务器地址"));
        assertTrue(keys(host, SERVER_KEYS).contains("dialog: [更改服务器地址"));
        // The negative button stores the staging server and the positive one production; the
        // choice is read at the next start, so the test restarts and opens before checking the
        // URL.
        host.run("button negative");
        host.run("restart");
        host.run("open");
        assertEquals("https://staging.company-dev.example" + MainActivity.homePath, webView(host).getUrl());

        keys(host, SERVER_KEYS);
        host.run("button positive");
        host.run("restart");
        host.run("open");
        assertEquals("https://prod.company.example" + MainActivity.homePath, webView(host).getUrl());
    }

    @Test
    public void performancePanelShowsUsageAndTakesTargets() throws Exception {
        Host host = Host.start();
        // The panel dialog begins with the CPU usage line; memory starts limited to the full 4096
        // MB.
        assertTrue(keys(host, PANEL_KEYS).contains("dialog: [CPU使用率: "));
        assertTrue(((TextView) host.view("memory_text")).getText().toString().contains("总内存: 4096MB (限制: 4096MB)"));
        // Seeking to 25 sets the memory target to 25, and the text shows the limit as 4096 × 25 /
        // 100 = 1024 MB.
        host.run("seek memory_seek_bar 25");
        assertEquals("总内存: 4096MB (限制: 1024MB)", ((TextView) host.view("memory_text")).getText().toString());
        assertEquals(25, PerformanceController.getInstance(host.app()).getMemoryTarget());
    }

    @Test
    public void updateCheckOffersANewerVersionAndDownloadsIt() throws Exception {
        Host host = Host.start();
        assertTrue(String.join("\n", host.run("update")).contains("toast: 当前版本已经是最新的了"));

        // The server command takes a version code, version name, a flag and release notes; flag 1
        // makes the check offer a suggested update.
        host.run("server update 2 1.1.0 1 修复称重");
        assertTrue(String.join("\n", host.run("update")).contains("dialog: [检查到重要版本，建议更新: 1.1.0, 修复称重"));
        // Accepting downloads update.apk into the external cache; the 500 ms wait lets it finish
        // before the file is read.
        host.run("button positive");
        host.run("wait 500");
        File apk = new File(host.app().getExternalCacheDir(), "update.apk");
        assertEquals("APK", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

        // Each start checks unasked: it offers a suggested update, not an ignored version or a normal update.
        assertTrue(restart(host).contains("dialog: [检查到重要版本，建议更新: 1.1.0"));
        // The neutral button ignores 1.1.0, so the next start stays silent; a newer version with
        // flag 0 is a normal update, also not offered at start, while flag 1 brings the dialog
        // back.
        host.run("button neutral");
        assertFalse(restart(host).contains("dialog:"));
        host.run("server update 3 1.2.0 0 修复打印");
        assertFalse(restart(host).contains("dialog:"));
        host.run("server update 3 1.2.0 1 修复打印");
        assertTrue(restart(host).contains("dialog: [检查到重要版本，建议更新: 1.2.0"));
        // A higher major version is always forced.
        host.run("server update 3 2.0.0 0 新版");
        assertTrue(String.join("\n", host.run("update")).contains("检查到重大版本，请更新后继续使用: 2.0.0"));
    }

    /**
     * Joins the output of restart, open and a 300 ms wait, which gives the unasked start-up check
     * time to print its dialog.
     */
    private static String restart(Host host) throws Exception {
        return String.join("\n", host.run("restart")) + String.join("\n", host.run("open")) + String.join("\n", host.run("wait 300"));
    }

    @Test
    public void flutterScreenUsesTheCachedEngineWithItsChannels() throws Exception {
        Host host = Host.start();
        String server = host.backend().url();
        // The cookie channel sets a cookie for the server URL and reads it back as name=value.
        assertTrue(host.run("dart flutter_cookie_plugin/methods setCookie {\"url\":\"" + server + "\",\"cookie\":\"sid=7\"}")
                .contains("dart: ok true"));
        assertTrue(host.run("dart flutter_cookie_plugin/methods getCookie {\"url\":\"" + server + "\"}").contains("dart: ok sid=7"));
        host.run("dart flutter_cookie_plugin/methods deleteCookie {\"url\":\"" + server + "\",\"cookieName\":\"sid\"}");
        // A getCookie call without a url answers with an INVALID_ARGUMENT error instead of a
        // value.
        assertTrue(host.run("dart flutter_cookie_plugin/methods getCookie {}").contains("dart: error INVALID_ARGUMENT URL cannot be null"));

        // The extra given when starting the Flutter screen reaches Dart unchanged through
        // receiveInitialParams.
        assertTrue(String.join("\n", host.run("start LocalFlutterActivity flutter_screen_data={\"page\":\"scale\"}"))
                .contains("dart <- flutter_app_plugin/methods receiveInitialParams {\"page\":\"scale\"}"));
        assertTrue(host.run("dart flutter_audio_plugin/methods speak {\"text\":\"5\"}").contains("dart: ok null"));
        // Dart's back call finishes the Flutter screen.
        assertTrue(String.join("\n", host.run("dart flutter_app_plugin/methods back null")).contains("finished: LocalFlutterActivity"));
    }
}
