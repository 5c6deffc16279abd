/*
 * Tests the WebView bridge end to end inside a Robolectric activity: a test plugin is registered,
 * calls are posted to the page's JavaScript interface as JSON, and replies are read back from the
 * scripts the bridge evaluates into the page. The shadow WebView records every evaluated script;
 * call() returns a callbackId, and await() idles the main looper until that many replies carry the
 * id. Plugin methods run on a background thread, so every wait polls with short sleeps instead of
 * assuming a reply arrives synchronously. The last test drives the WebViewClient directly to check
 * which requests are served from the backend's index page and which links leave the app.
 */
package cc.dormerex.lib_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;

import cc.dormerex.lib_webview.annotation.ActivityCallback;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.Permission;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.RecordingWebView.class)
public class BridgeTest {
    /**
     * The system WebView's shadow, keeping every script that the bridge evaluates.
     */
    @Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Appended from whichever thread the bridge evaluates on, while replies() iterates the
         * list in the test thread; a copy-on-write list lets both happen without a
         * ConcurrentModificationException.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Still delegates to ShadowWebView, so its own behaviour is kept and callbacks are
            // handled as before.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The "camera" alias maps to the CAMERA permission; askCamera and cameraAnswered refer to the
     * alias, never to the Android permission string.
     */
    @CapacitorPlugin(name = "Echo", permissions = @Permission(alias = "camera", strings = Manifest.permission.CAMERA))
    public static class EchoPlugin extends Plugin {
        @PluginMethod
        public void echo(PluginCall call) {
            String value = call.getString("value");
            // A missing value is the case the reject path tests: the reply has success false and
            // this message.
            if (value == null) {
                call.reject("value missing");
            } else {
                call.resolve(new JSObject().putString("value", value));
            }
        }

        @PluginMethod(returnType = "none")
        public void fire(PluginCall call) {
            // Fires the named event with n as its payload, retained when the call says so;
            // returnType none means the page gets no reply to the fire call itself, only the event
            // on each listener's callbackId.
            notifyListeners(call.getString("event"), new JSObject().put("n", call.getInt("n")), call.optBoolean("retain", false));
            call.resolve();
        }

        @PluginMethod
        public void askCamera(PluginCall call) {
            // The third argument names the callback method, so it must stay equal to
            // cameraAnswered; the answer is routed there by that name.
            requestPermissionForAlias("camera", call, "cameraAnswered");
        }

        @PermissionCallback
        private void cameraAnswered(PluginCall call) {
            // Reads the permission state itself rather than the result array, so the test must
            // grant the permission before delivering the result.
            call.resolve(new JSObject().put("granted", getPermissionState("camera") == PermissionState.GRANTED));
        }

        @PluginMethod
        public void pick(PluginCall call) {
            // The result comes back to the method named "picked" with the same call, which it then
            // resolves.
            startActivityForResult(call, new Intent("test.PICK"), "picked");
        }

        @ActivityCallback
        private void picked(PluginCall call, ActivityResult result) {
            // Assumes the result carries an Intent; a result with no data would throw here.
            call.resolve(new JSObject().put("code", result.getResultCode()).putString("item", result.getData().getStringExtra("item")));
        }
    }

    public static class TestBridgeActivity extends BridgeActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Lets a test point the bridge at its own server; with no extra the fixed default
            // origin is loaded.
            String origin = getIntent().getStringExtra("origin");
            initBridge(Collections.singletonList(EchoPlugin.class), new WebViewConfig.Builder(this)
                    .setOrigin(origin != null ? origin : "https://app.example.org/easy/private/producer/home")
                    .setPathPatterns(new String[]{"*.example.com", "*.example.net:3009"})
                    .build());
        }
    }

    private ActivityController<TestBridgeActivity> controller;
    private RecordingWebView webView;
    /**
     * Each JUnit test gets a new instance, so callback ids start again at cb1 in every test.
     */
    private int nextId = 0;

    private Bridge start(String origin) {
        // setup() runs the activity through create, start and resume, so the bridge and its
        // WebView exist before the shadow is pulled out.
        controller = Robolectric.buildActivity(TestBridgeActivity.class, new Intent().putExtra("origin", origin)).setup();
        Bridge bridge = controller.get().getBridge();
        webView = Shadow.extract(bridge.getWebView());
        return bridge;
    }

    @After
    public void tearDown() {
        // Every test calls start, so the controller is set here; destroying the activity releases
        // the bridge between tests.
        controller.pause().stop().destroy();
    }

    /**
     * Posts a call to the page's JavaScript interface, as the page does; gives its callbackId.
     */
    private String call(String method, String options) throws Exception {
        // Ids are unique only within one test, which is enough because replies are matched by id.
        String callbackId = "cb" + (++nextId);
        ((Bridge.MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"Echo\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + "}");
        return callbackId;
    }

    private List<JSONObject> replies(String callbackId) throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        for (String script : webView.scripts) {
            String prefix = "window.Capacitor.fromNative(";
            // Every evaluated script must be a fromNative wrapper; any other script fails the test
            // here rather than being skipped.
            assertTrue(script, script.startsWith(prefix) && script.endsWith(")"));
            // Strips the prefix and the final parenthesis, leaving the JSON reply object.
            JSONObject reply = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            if (reply.getString("callbackId").equals(callbackId)) {
                replies.add(reply);
            }
        }
        return replies;
    }

    /**
     * Idles the main looper until the call has that many replies; gives the last one.
     */
    private JSONObject await(String callbackId, int count) throws Exception {
        // At most 500 rounds of idling plus a 10 ms sleep, so about five seconds before giving up.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            List<JSONObject> replies = replies(callbackId);
            if (replies.size() >= count) {
                // Reaching the count is not enough: more replies than expected also fails, which
                // catches a call that answers twice.
                assertEquals(count, replies.size());
                return replies.get(count - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply " + count + " to " + callbackId + " in " + webView.scripts);
    }

    @Test
    public void callGetsOneReplyAndFailuresAreRejected() throws Exception {
        start(null);
        // With no origin extra, the default origin is the first URL loaded.
        assertEquals("https://app.example.org/easy/private/producer/home", webView.getLastLoadedUrl());

        JSONObject reply = await(call("echo", "{\"value\":\"hi\"}"), 1);
        assertTrue(reply.getBoolean("success"));
        assertEquals("Echo", reply.getString("pluginId"));
        assertEquals("echo", reply.getString("methodName"));
        assertEquals("hi", reply.getJSONObject("data").getString("value"));

        JSONObject rejected = await(call("echo", "{}"), 1);
        assertFalse(rejected.getBoolean("success"));
        assertEquals("value missing", rejected.getJSONObject("error").getString("message"));

        // An unknown method name still gets exactly one reply, and it is a failure.
        JSONObject unknown = await(call("nothing", "{}"), 1);
        assertFalse(unknown.getBoolean("success"));
    }

    @Test
    public void eventsReachListenersAndNoneCallsNeverReply() throws Exception {
        start(null);
        String listener = call("addListener", "{\"eventName\":\"tick\"}");
        String fire = call("fire", "{\"event\":\"tick\",\"n\":1}");
        // The event arrives as a reply to the addListener call's id, tagged with methodName
        // addListener, and the fire call itself gets nothing.
        JSONObject event = await(listener, 1);
        assertEquals("addListener", event.getString("methodName"));
        assertEquals(1, event.getJSONObject("data").getInt("n"));

        // Retained while no one listens, then handed to the first listener.
        call("fire", "{\"event\":\"late\",\"n\":2,\"retain\":true}");
        // Fired without retain and with no listener, this event is dropped, so the listener added
        // below never receives it.
        call("fire", "{\"event\":\"lost\",\"n\":3}");
        String late = call("addListener", "{\"eventName\":\"late\"}");
        // The retained event is handed over as soon as the listener is added, so one reply is
        // expected right away.
        assertEquals(2, await(late, 1).getJSONObject("data").getInt("n"));
        String lost = call("addListener", "{\"eventName\":\"lost\"}");

        // Removal names both the event and the listener's callbackId; the tick fired after it must
        // not reach that listener.
        call("removeListener", "{\"eventName\":\"tick\",\"callbackId\":\"" + listener + "\"}");
        call("fire", "{\"event\":\"tick\",\"n\":4}");
        // Calls run in order on one thread: once this one has replied, the others have run.
        await(call("echo", "{\"value\":\"done\"}"), 1);
        // The fire call got no reply, the late listener for the unretained event got nothing, and
        // the removed listener still has only the first tick.
        assertEquals(0, replies(fire).size());
        assertEquals(0, replies(lost).size());
        assertEquals(1, replies(listener).size());
    }

    @Test
    public void permissionAnswerGoesToTheNamedCallback() throws Exception {
        start(null);
        TestBridgeActivity activity = controller.get();
        String ask = call("askCamera", "{}");
        ShadowActivity.PermissionsRequest request = null;
        // The plugin asks for permission from its own thread, so the request is polled for instead
        // of read at once.
        for (int i = 0; i < 500 && request == null; i++) {
            ShadowLooper.idleMainLooper();
            request = shadowOf(activity).getLastRequestedPermission();
            Thread.sleep(10);
        }
        assertNotNull(request);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));

        // The grant must come before the result because cameraAnswered reads the live permission
        // state, not the grant array.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(await(ask, 1).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void activityResultGoesToTheNamedCallback() throws Exception {
        start(null);
        TestBridgeActivity activity = controller.get();
        String pick = call("pick", "{}");
        Intent started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            // peek checks without consuming; get then removes the entry and keeps its intent for
            // receiveResult.
            started = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(activity).getNextStartedActivityForResult().intent;
            Thread.sleep(10);
        }
        assertNotNull(started);
        // Delivering RESULT_OK with an "item" extra to the started intent routes it back to
        // picked, whose reply echoes both.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("item", "apple"));
        JSONObject data = await(pick, 1).getJSONObject("data");
        assertEquals(Activity.RESULT_OK, data.getInt("code"));
        assertEquals("apple", data.getString("item"));
    }

    private static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        // A minimal main-frame, non-redirect request with only method, URL and headers, which is
        // what the client's decisions below depend on.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test
    public void pageRequestsGetTheEasyIndexFromTheServerAndForeignLinksLeave() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        try {
            String html = "<html>首页</html>";
            Buffer gzipped = new Buffer();
            // The page body is gzipped and served with Content-Encoding gzip, so the equality
            // check below shows the client decodes it before handing it to the WebView.
            try (GZIPOutputStream out = new GZIPOutputStream(gzipped.outputStream())) {
                out.write(html.getBytes("UTF-8"));
            }
            server.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setHeader("Content-Encoding", "gzip").setBody(gzipped));
            String base = server.url("/").toString();
            Bridge bridge = start(base + "easy/private/producer/home");
            WebViewClient client = webView.getWebViewClient();

            // An Accept header that asks for HTML marks the request as a page load; the api
            // request below sends no headers and is left alone.
            Map<String, String> page = Map.of("Accept", "text/html,*/*", "Accept-Encoding", "gzip");
            WebResourceResponse response = client.shouldInterceptRequest(bridge.getWebView(),
                    request("GET", base + "easy/order/7", page));
            assertNotNull(response);
            // Any page path under easy on this host is served from easy/index.html, here for
            // easy/order/7.
            assertEquals("/easy/index.html", server.takeRequest().getPath());
            // The mime type is given without the charset parameter that the server sent.
            assertEquals("text/html", response.getMimeType());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = response.getData()) {
                in.transferTo(body);
            }
            assertEquals(html, body.toString("UTF-8"));

            // Not a page, not this host, not GET: the engine loads them itself.
            assertNull(client.shouldInterceptRequest(bridge.getWebView(), request("GET", base + "api/list", Map.of())));
            assertNull(client.shouldInterceptRequest(bridge.getWebView(), request("GET", "https://cdn.example.com/easy/a", page)));
            assertNull(client.shouldInterceptRequest(bridge.getWebView(), request("POST", base + "easy/a", page)));
            // Only the intercepted page reached the server; the three requests above went nowhere.
            assertEquals(1, server.getRequestCount());

            // Links on the origin host and on hosts matching the patterns return false and stay in
            // the WebView; none of them starts an activity.
            assertFalse(client.shouldOverrideUrlLoading(bridge.getWebView(), base + "easy/other"));
            assertFalse(client.shouldOverrideUrlLoading(bridge.getWebView(), "https://shop.example.com/a"));
            assertFalse(client.shouldOverrideUrlLoading(bridge.getWebView(), "https://x.example.net:3009/a"));
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
            // The same host on another port matches no pattern, so the client takes the link and
            // opens it with ACTION_VIEW outside the app.
            assertTrue(client.shouldOverrideUrlLoading(bridge.getWebView(), "https://x.example.net/a"));
            Intent view = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://x.example.net/a", view.getDataString());
        } finally {
            server.shutdown();
        }
    }
}
