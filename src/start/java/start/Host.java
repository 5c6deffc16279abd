/*
 * Runs a scripted session against the app under Robolectric, one text line at a time. run() echoes
 * each line, starts the launcher screen lazily and hands the line first to core() and then to each
 * area in AREAS. Nearly every step ends in pump(), which advances the main looper in 10 ms slices
 * and calls observe() after each slice. observe() reports newly started intents, dialogs, toasts,
 * permission requests and finished screens. The screens, started, callers and permission maps link
 * these events together, so "open", "allow" and "deny" act on what observe() recorded and results
 * reach the screen that asked for them. The asks counter lets call() stop waiting when a reply now
 * depends on a later line.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.update.PreferenceStore;
import app.update.UpdateChecker;
import app.update.ServerUrl;

import backend.Backend;

import com.tencent.smtt.sdk.QbSdk;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import cc.dormerex.lib_webview.Bridge;
import cc.dormerex.lib_webview.BridgeActivity;
import cc.dormerex.lib_webview.PluginMethod;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part around the app under Robolectric: the system (starting activities and
 * delivering their results, permission answers), the user (taps, keys, typing, dialog buttons) and
 * the web page (bridge calls through the bridge's own JavaScript interface). Each script line is
 * one step; everything the app shows or sends back is printed (see Page).
 */
public class Host {
    /** A set of script lines for one area; returns false for a word it does not know. */
    public interface Commands {
        /**
         * Returns true when this area handled the word; Host then pumps 300 ms for it.
         */
        boolean run(Host host, String word, String rest) throws Exception;
    }

    /** The areas' own lines (devices, servers), asked in order after the core lines. */
    static final List<Commands> AREAS = new ArrayList<>();

    static {
        // One line per area: AREAS.add(new <Area>Host());
        AREAS.add(new VoiceHost());
        // The list order is the lookup order in area(): the first area that claims a word handles
        // it, and any later area with the same word never sees it.
        AREAS.add(new PushHost());
        AREAS.add(new ShareHost());
        AREAS.add(new WeightHost());
        AREAS.add(new AppsHost());
        AREAS.add(new PrintHost());
    }

    /**
     * The single Application of this Robolectric run; every shadow lookup and resource lookup goes
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * In start order, so front() scans from the end; observe() drops entries whose activity is
     * finishing.
     */
    private final List<Screen> screens = new ArrayList<>();
    /**
     * Intents the app started that have not yet been opened; "open" takes the newest first.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Keyed by object identity, so two intents that look alike but come from different screens
     * stay apart.
     */
    private final Map<Intent, Activity> callers = new IdentityHashMap<>();
    /**
     * Per activity, the request that was printed and not yet answered; answerPermissions() removes
     * it when it answers.
     */
    private final Map<Activity, ShadowActivity.PermissionsRequest> permissionsAsked = new IdentityHashMap<>();
    /**
     * Used as a set of every request ever reported, so a request that getLastRequestedPermission()
     * still returns after its answer is not reported again.
     */
    private final Map<ShadowActivity.PermissionsRequest, Boolean> answered = new IdentityHashMap<>();
    private Backend backend;
    private FlutterEngine dartEngine;
    /**
     * False until the launcher screen or a "start" line opens a screen; run() launches lazily
     * while it is false.
     */
    private boolean booted;
    /**
     * Index into ShadowDialog's shown list: the dialogs before it have already been printed.
     */
    private int dialogsSeen;
    /**
     * Number of toasts already printed, compared with ShadowToast's running count.
     */
    private int toastsSeen;
    /**
     * Starts at 1 and grows by one per call; listen() reads it before call() takes it.
     */
    private int nextCallbackId = 1;
    /** How often the app has asked the user or the system: a screen, a permission, a dialog with buttons. */
    private int asks;

    /**
     * A fresh start of the app's process on a device with 4 GB of memory: the process-wide state
     * that the engine stand-ins keep starts empty.
     */
    public Host() {
        // Clears Page's output and state, so printed() and run() count from zero for this Host.
        Page.reset();
        // Empties the shown-dialog list, so it lines up with dialogsSeen starting at 0.
        ShadowDialog.reset();
        // Removes engines cached by an earlier Host, so dartSide() finds only engines made in this
        // session.
        FlutterEngineCache.getInstance().clear();
        // Clears the SDK's static flag, so its setup runs again in this process.
        ReflectionHelpers.setStaticField(QbSdk.class, "initialized", false);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The long literal keeps the product from overflowing: 4096 × 1024 × 1024 is
        // 4,294,967,296, which wraps to 0 in int arithmetic.
        memory.totalMem = 4096L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The manifest's install-time (normal) permissions: a phone grants them when it installs the app.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // As on a phone, the public folders (Download, Pictures, DCIM) lie in the external storage's root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The printer's hotspot: a loopback port where nothing listens, until `printer wifi` puts a printer there.
        PrintHost.pointHotspot(app, "127.0.0.1:1");
        // A phone that has downloaded before: its DownloadManager's ids (database rows) are past 1000.
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 1000L);
    }

    /**
     * One opened activity: its controller drives the lifecycle, caller is the screen that receives
     * its result (null when the system or the script opened it), and request is the intent handed
     * back with that result.
     */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent request;

        Screen(ActivityController<? extends Activity> controller, Activity caller, Intent request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }
    }

    /** Starts the app from the manifest's launcher activity. */
    public static Host boot() {
        // Unlike start(), this opens the launcher screen at once, with no custom server set.
        Host host = new Host();
        host.launch();
        return host;
    }

    /**
     * The app's first start as a user makes it, with the backend stand-in as the custom server:
     * the privacy consent, the main screen, the notification permission allowed.
     */
    public static Host start() throws Exception {
        // Each step goes through run(), so it is echoed and printed like a script line. "server"
        // comes first because it does not trigger the lazy launch, so the app's first start
        // already sees the custom server.
        Host host = new Host();
        host.run("server");
        host.run("tap privacy_agree_button");
        host.run("open");
        host.run("allow");
        return host;
    }

    /**
     * Sets booted before opening, so lines run during startup do not launch a second time.
     */
    private void launch() {
        booted = true;
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
        // Gives the first screen 200 ms to run its startup messages, so what it shows is reported.
        pump(200);
    }

    /** Everything printed since the start, a line each. */
    public String printed() {
        // Page.output holds every printed line in order.
        return String.join("\n", Page.output);
    }

    /** The backend stand-in, once a `server` line started it. */
    public Backend backend() {
        return backend;
    }

    public Application app() {
        return app;
    }

    /** The activity in front. */
    public Activity front() {
        // Scans newest first and skips activities that are finishing but that observe() has not
        // yet removed. Returns null when every screen has finished.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).controller.get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** Runs one script line; returns what it printed. */
    public List<String> run(String line) throws Exception {
        // Marks where this line's output starts, so only that part is returned.
        int from = Page.output.size();
        line = line.trim();
        // Empty lines and lines starting with # print nothing and return an empty list.
        if (!line.isEmpty() && !line.startsWith("#")) {
            // "$server" is replaced only after a server line has started the backend; before that,
            // the text stays literal.
            if (backend != null) {
                line = line.replace("$server", backend.url());
            }
            Page.print("> " + line);
            // Splits off the first word at the first run of whitespace; the rest keeps its inner
            // spaces.
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            // "server" must set the custom server before the first start, and "start" opens a
            // chosen screen instead of the launcher, so neither launches.
            if (!booted && !parts[0].equals("server") && !parts[0].equals("start")) {
                launch();
            }
            // Core words come first: an area can never take over a word that core() handles.
            if (!core(parts[0], rest) && !area(parts[0], rest)) {
                Page.print("?? unknown line");
            }
        }
        // Returns a copy, so later prints do not change the list the caller holds.
        return new ArrayList<>(Page.output.subList(from, Page.output.size()));
    }

    private boolean area(String word, String rest) throws Exception {
        // Pumps 300 ms only for the area that handled the word.
        for (Commands commands : AREAS) {
            if (commands.run(this, word, rest)) {
                pump(300);
                return true;
            }
        }
        return false;
    }

    private boolean core(String word, String rest) throws Exception {
        // Every handled word ends in pump(300), except "wait", which pumps only for the time it
        // names. An unknown word returns false without pumping.
        switch (word) {
            case "tap":
                // view() throws if no view with that id exists in the top dialog or the front
                // window.
                view(rest).performClick();
                break;
            case "type":
                // "type <id> <text>": the text may contain spaces; with no text, the field is
                // cleared.
                String[] idText = rest.split("\\s+", 2);
                ((TextView) view(idText[0])).setText(idText.length > 1 ? idText[1] : "");
                break;
            case "button":
                button(rest);
                break;
            case "key":
                // Takes key names as KeyEvent spells them, such as KEYCODE_ENTER.
                key(KeyEvent.keyCodeFromString(rest));
                break;
            case "back":
                // A showing dialog takes the back press before the activity, as on a device.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    front().onBackPressed();
                }
                break;
            case "call":
                // "call Plugin.method {json}": the first word needs a dot, and the options default
                // to {}.
                String[] target = rest.split("\\s+", 2);
                String[] pluginMethod = target[0].split("\\.", 2);
                call(pluginMethod[0], pluginMethod[1], target.length > 1 ? target[1] : "{}");
                break;
            case "listen":
                // "listen <plugin> <event>" needs both words.
                String[] pluginEvent = rest.split("\\s+");
                listen(pluginEvent[0], pluginEvent[1]);
                break;
            case "allow":
            case "deny":
                answerPermissions(word.equals("allow"));
                break;
            case "open":
                if (started.isEmpty()) {
                    Page.print("nothing to open");
                } else {
                    // The newest started intent is opened first. Linking callers before the lookup
                    // catches a for-result record that arrived after the intent.
                    Intent intent = started.remove(started.size() - 1);
                    linkCallers();
                    // Removing the entry gives null for intents not started for a result, so no
                    // result is delivered when that screen finishes.
                    open(intent, callers.remove(intent));
                }
                break;
            case "start":
                startScreen(rest);
                break;
            case "update":
                new UpdateChecker(front()).checkUpdate(true, false);
                break;
            case "restart":
                // Finishes every screen, then pumps 100 ms so observe() destroys them and delivers
                // their results before the launcher opens again.
                for (Screen screen : screens) {
                    screen.controller.get().finish();
                }
                pump(100);
                launch();
                break;
            case "server":
                server(rest);
                break;
            case "dart":
                // "dart <channel> <method> [json]": with no arguments the JSON text "null" is
                // used, which becomes a null argument below.
                String[] dart = rest.split("\\s+", 3);
                dart(dart[0], dart[1], dart.length > 2 ? dart[2] : "null");
                break;
            case "wait":
                // Returns early, so this line pumps exactly the time it names and no extra 300 ms.
                pump(Long.parseLong(rest));
                return true;
            case "shot":
                shot(rest);
                break;
            case "page":
                page(rest);
                break;
            case "seek":
                String[] seek = rest.split("\\s+");
                // "seek <id> <progress>": the view must be a SeekBar.
                drag((SeekBar) view(seek[0]), Integer.parseInt(seek[1]));
                break;
            default:
                return false;
        }
        pump(300);
        return true;
    }

    // ---- the page ----

    /**
     * `page back <result>`: what bridgeCallback_backHandler() answers; `page open <url>`: the page
     * follows a link; `page get <url>`: the page requests a resource, and the answer is printed.
     */
    private void page(String rest) {
        // The second word keeps its spaces, so a back result can be any text.
        String[] words = rest.split("\\s+", 2);
        if (words[0].equals("back")) {
            Page.backHandlerResult = words.length > 1 ? words[1] : "";
            return;
        }
        // Reaches the PageWebView shadow of the front screen's WebView.
        PageWebView engine = Shadow.extract(webView());
        if (words[0].equals("open")) {
            engine.follow(words[1]);
        } else {
            Page.print("page: get " + words[1] + " -> " + PageWebView.describe(engine.intercept(engine.getWebViewClient(), words[1])));
        }
    }

    /**
     * The first WebView found depth-first in the front window, or null when there is none.
     */
    WebView webView() {
        return find(front().getWindow().getDecorView(), WebView.class);
    }

    /**
     * Sends a call as the page does, waits for its reply (at most 10 s) and returns it, or null.
     */
    public JSONObject call(String plugin, String method, String options) throws Exception {
        // The id is taken before the increment, which lets listen() know it in advance.
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options));
        Page.print("-> " + plugin + "." + method + " #" + callbackId + " " + options);
        // Posts the message through the object that the bridge registered under "androidBridge",
        // called by reflection as the page's JavaScript would call it.
        Object bridge = shadowOf(webView()).getJavascriptInterface("androidBridge");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.invoke(bridge, message.toString());
        // Methods that are not "promise" send no single reply to wait for, so the call only pumps
        // and returns null.
        if (!"promise".equals(returnType(plugin, method))) {
            pump(300);
            return null;
        }
        // The ask count before waiting; a rise means the app turned to the user or the system.
        int asked = asks;
        // The deadline is 10000 ms of wall-clock time. Each round pumps 20 ms of app time, which
        // is two 10 ms slices.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Locks Page.replies for the check and read, so both see the same state of the map.
            synchronized (Page.replies) {
                if (Page.replies.containsKey(callbackId)) {
                    return Page.replies.get(callbackId);
                }
            }
            pump(20);
            // asks grows when the app starts a screen, shows a dialog with buttons or requests a
            // permission.
            if (asks > asked) {
                return null; // the reply now waits for the user or the system: the next lines play their part
            }
        }
        return null;
    }

    /** What the plugin method declares: "promise" (one reply), "callback" or "none". */
    private String returnType(String plugin, String method) {
        try {
            // Reads the bridge's private plugins map from the front activity, which must be a
            // BridgeActivity; otherwise the cast fails and the catch falls through to "promise".
            Field plugins = Bridge.class.getDeclaredField("plugins");
            plugins.setAccessible(true);
            Object target = ((Map<?, ?>) plugins.get(((BridgeActivity) front()).getBridge())).get(plugin);
            // getMethods() includes inherited public methods; the first annotated method with that
            // name decides.
            for (Method candidate : target.getClass().getMethods()) {
                PluginMethod annotation = candidate.getAnnotation(PluginMethod.class);
                if (annotation != null && candidate.getName().equals(method)) {
                    return annotation.returnType();
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // an unknown plugin or method is rejected by the bridge: wait for that reply
        }
        return "promise";
    }

    public void listen(String plugin, String event) throws Exception {
        // Registers the event under the id that call() is about to use. For example, with
        // nextCallbackId at 5, the listener is stored under "5" and addListener goes out as #5.
        Page.listeners.put(String.valueOf(nextCallbackId), plugin + "." + event);
        call(plugin, "addListener", new JSONObject().put("eventName", event).toString());
    }

    /** The Dart side of the app's cached Flutter engine. */
    private void dart(String channel, String method, String arguments) throws Exception {
        FlutterEngine engine = dartSide();
        if (engine == null) {
            Page.print("dart: no engine");
            return;
        }
        // The JSON text may be a number, string, object, array, boolean or null; "null" yields
        // JSONObject.NULL, which is passed on as a plain null.
        Object args = new JSONTokener(arguments).nextValue();
        // Delivers the call as if it came from the Dart side, and prints the native side's answer.
        engine.getDartExecutor().callFromDart(channel, new MethodCall(method, args == JSONObject.NULL ? null : args),
                new MethodChannel.Result() {
                    public void success(Object result) {
                        Page.print("dart: ok " + result);
                    }

                    public void error(String code, String message, Object details) {
                        Page.print("dart: error " + code + " " + message);
                    }

                    public void notImplemented() {
                        Page.print("dart: not implemented");
                    }
                });
    }

    /** Plays the Dart side of the app's cached engine, once a screen made it: native calls are printed. */
    private FlutterEngine dartSide() {
        // The cache key includes the server host, so after switching servers a different engine,
        // or none, is found.
        FlutterEngine engine = FlutterEngineCache.getInstance().get("producer_engine_" + ServerUrl.getHost(app));
        // Installs the Dart-side handler once per engine; a new engine under the key gets its own
        // handler.
        if (engine != null && engine != dartEngine) {
            dartEngine = engine;
            engine.getDartExecutor().setDartSide((channel, call, result) -> {
                Page.print("dart <- " + channel + " " + call.method + " " + call.arguments);
                // Answers null to every native call that expects a reply, so native code waiting
                // on a result continues.
                if (result != null) {
                    result.success(null);
                }
            });
        }
        return engine;
    }

    // ---- servers ----

    /** `server`: starts the backend and makes it the app's custom server (the next start uses it).
     * `server update <verCode> <verName> <level> <log>`: the version it offers. */
    private void server(String rest) throws Exception {
        // Limits the split to five parts, so the update log keeps its spaces.
        String[] words = rest.split("\\s+", 5);
        if (words[0].equals("update")) {
            // Needs an earlier plain server line; until then backend is null.
            backend.setUpdate(Long.parseLong(words[1]), words[2], Integer.parseInt(words[3]), words.length > 4 ? words[4] : "");
            return;
        }
        // Repeated server lines reuse the running backend and only set it as the custom server
        // again.
        if (backend == null) {
            backend = Backend.start();
        }
        PreferenceStore.setModeProducer(app, backend.url());
        Page.print("server: " + backend.url());
    }

    // ---- the user ----

    private View root() {
        // The top showing dialog is searched instead of the activity, as touches would reach it
        // first.
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : front().getWindow().getDecorView();
    }

    public View view(String idName) {
        // "edit" picks the first EditText found depth-first, for fields that have no id of their
        // own.
        if (idName.equals("edit")) {
            return find(root(), EditText.class);
        }
        // getIdentifier returns 0 for an unknown name. Ids the platform defines, such as button1
        // in android:id/button1, are found by the second lookup.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        // An id of 0 is never looked up, so an unknown name ends in the exception below.
        View view = id == 0 ? null : root().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return view;
    }

    Dialog topDialog() {
        // The shown list keeps dialogs in show order, including dismissed ones, so the newest one
        // still showing is taken.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private void button(String which) {
        // Any word other than positive or negative presses the neutral button.
        int button = which.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                : which.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
        Dialog dialog = topDialog();
        // Both the AndroidX and the platform AlertDialog are handled; any other dialog type has no
        // button lookup here.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        } else if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            throw new IllegalStateException("no alert dialog in front");
        }
    }

    /** The user drags a seek bar to progress: touch, move, release, as the bar reports them. */
    private static void drag(SeekBar bar, int progress) {
        // The drag reaches the listener that the app set on the bar, by way of its shadow.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // Calls the platform's private setProgressInternal(progress, fromUser true, animate
        // false), so the app's onProgressChanged sees a change made by the user, between the touch
        // start and stop.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ReflectionHelpers.ClassParameter.from(int.class, progress),
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Sends the key to the front activity only, never to a dialog: a down event, then an up event.
     */
    private void key(int keyCode) {
        Activity activity = front();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void answerPermissions(boolean allow) {
        // Answers one pending request per line: the first screen in start order that has one.
        for (Screen screen : screens) {
            Activity activity = screen.controller.get();
            ShadowActivity.PermissionsRequest request = permissionsAsked.remove(activity);
            if (request == null) {
                continue;
            }
            // Every permission in the request gets the same answer.
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (allow) {
                // Updates the app's grant state as well, so later permission checks agree with the
                // answer.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions);
            }
            // The answer comes back the way the system delivers it, which also ends the request.
            Intent answer = new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                    request.requestCode, Activity.RESULT_OK, answer);
            // Returns after the first answered request; other pending requests wait for the next
            // allow or deny line.
            return;
        }
        Page.print("no permission request to answer");
    }

    // ---- the system ----

    /** Starts an activity of the app as the system would; other intents are only printed. */
    private void open(Intent intent, Activity caller) {
        // An explicit component wins; otherwise the package manager resolves the implicit intent
        // to an activity.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null ? info.activityInfo.name : null;
        Class<? extends Activity> activityClass;
        try {
            // A null name, a class that is not an Activity or a class that fails to load all end
            // in the catch, so intents for other apps are only printed.
            activityClass = Class.forName(name).asSubclass(Activity.class);
        } catch (Exception | LinkageError e) {
            Page.print("open: no app screen for " + describe(intent));
            return;
        }
        Page.print("open: " + activityClass.getSimpleName());
        // setup() takes the new activity through create, start and resume until it is visible,
        // before it is pushed as the front screen.
        screens.add(new Screen(Robolectric.buildActivity(activityClass, intent).setup(), caller, intent));
        dartSide(); // the main screen makes the cached engine
    }

    /**
     * `start <Activity> [name=value ...]`: the system starts one of the app's screens with these
     * string extras, as another app or a notification would.
     */
    private void startScreen(String rest) {
        booted = true;
        // For example, "start MainActivity from=push" opens <package>.MainActivity with the string
        // extra from = "push". Every extra word must contain '='.
        String[] words = rest.split("\\s+");
        Intent intent = new Intent().setClassName(app, app.getPackageName() + "." + words[0]);
        for (int i = 1; i < words.length; i++) {
            String[] extra = words[i].split("=", 2);
            intent.putExtra(extra[0], extra[1]);
        }
        open(intent, null);
    }

    /** Lets the app run for ms of its time, printing what appears. */
    public void pump(long ms) {
        // For example, 300 ms gives 30 slices of 10 ms; anything under 20 ms still runs one slice.
        long steps = Math.max(1, ms / 10);
        for (long i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Observing after each slice keeps the printed events in the order they happened.
            observe();
            try {
                // A short real-time pause gives background threads room to run between slices.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Each screen started for a result belongs to the screen in front when it was asked for. The
     * record can come after the started intent when the app starts it off the main thread.
     */
    private void linkCallers() {
        ShadowActivity.IntentForResult forResult;
        // Drains every pending for-result record and assigns each one to the screen in front now.
        while (front() != null && (forResult = shadowOf(front()).getNextStartedActivityForResult()) != null) {
            callers.put(forResult.intent, front());
        }
    }

    private void observe() {
        Intent intent;
        // Drains everything the app started since the last slice, in order.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            linkCallers();
            // Permission prompts are not added to started, so "open" never reaches them; the loop
            // below reports them instead.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                continue; // the system's permission prompt: a "permission:" line tells of it
            }
            started.add(intent);
            asks++;
            Page.print("started: " + describe(intent));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Prints each newly shown dialog once. A dialog that has a Button counts as an ask.
        while (dialogsSeen < dialogs.size()) {
            View window = dialogs.get(dialogsSeen++).getWindow().getDecorView();
            if (find(window, Button.class) != null) {
                asks++;
            }
            Page.print("dialog: " + texts(window));
        }
        int toasts = ShadowToast.shownToastCount();
        // Only the latest toast's text is printed, even if several appeared within one slice.
        if (toasts > toastsSeen) {
            toastsSeen = toasts;
            Page.print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Screen screen : screens) {
            Activity activity = screen.controller.get();
            // Only the last request of each activity is seen. A new request is printed once and
            // stays pending for allow or deny.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && !activity.isFinishing() && permissionsAsked.get(activity) != request
                    && !answered.containsKey(request)) {
                answered.put(request, true);
                permissionsAsked.put(activity, request);
                asks++;
                Page.print("permission: asked " + String.join(", ", request.requestedPermissions));
            }
        }
        // The iterator allows removing finished screens while walking the list.
        for (Iterator<Screen> it = screens.iterator(); it.hasNext(); ) {
            Screen screen = it.next();
            Activity activity = screen.controller.get();
            if (activity.isFinishing()) {
                it.remove();
                ShadowActivity shadow = shadowOf(activity);
                Page.print("finished: " + activity.getClass().getSimpleName() + " (result " + shadow.getResultCode() + ")");
                // Completes the lifecycle of the finished activity before its result is delivered.
                screen.controller.pause().stop().destroy();
                if (screen.caller != null) {
                    // Returns the result code and data to the caller together with the intent that
                    // started the finished screen.
                    shadowOf(screen.caller).receiveResult(screen.request, shadow.getResultCode(), shadow.getResultIntent());
                }
            }
        }
    }

    /**
     * An explicit intent shows its short class name; otherwise it shows the action, followed by
     * the data URI when there is one.
     */
    static String describe(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getShortClassName();
        }
        return intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
    }

    // ---- output ----

    private static String texts(View root) {
        // The printed form is the list's toString, such as [Title, button OK].
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts.toString();
    }

    /**
     * Depth-first, skipping invisible views together with all of their children.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            // Newlines become spaces, text longer than 40 characters is cut to 40 plus "...", and
            // buttons are marked with "button ".
            texts.add((view instanceof Button ? "button " : "") + (text.length() > 40 ? text.substring(0, 40) + "..." : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Checks the view itself first, then its children depth-first, and returns the first match or
     * null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the window in front into a PNG (needs NATIVE graphics). */
    private void shot(String file) throws Exception {
        View root = root();
        // An unlaid window gets 480×800; otherwise its current size is kept.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        // An exact measure and layout at that size make sure the views have bounds before they are
        // drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Page.print("shot: " + file + " " + width + "x" + height);
    }
}
