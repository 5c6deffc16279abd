/*
 * Owns the WebView side of the plugin system. The constructor configures the WebView, builds and
 * loads every plugin, restores activity requests saved across recreation, installs MessageHandler
 * and loads the origin. Each message is parsed in onMessage, matched to a plugin method and posted
 * to one HandlerThread, so plugin methods and their callbacks run one at a time off the main
 * thread. Replies reach the page through sendReply on the main thread. Permission and activity
 * requests wait in pendingRequests under growing request codes until the activity forwards their
 * result, and lifecycle events reach plugins in registration order.
 */
package cc.dormerex.lib_webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cc.dormerex.lib_webview.annotation.ActivityCallback;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;
import cc.dormerex.lib_webview.annotation.PermissionCallback;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Joins the page to the native plugins, in Capacitor's native-bridge format: the page posts
 * {callbackId, pluginId, methodName, options} to the "androidBridge" JavaScript interface, the
 * plugin method runs on the bridge's own thread, and its replies and events go back to the page
 * through window.Capacitor.fromNative(...).
 */
public class Bridge implements WebViewDelegate {
    private static final String TAG = "Bridge";
    /**
     * Prefix of the Bundle keys written by saveInstanceState; the rest of each key is the request
     * code, e.g. the prefix followed by "1003".
     */
    private static final String PENDING_STATE_PREFIX = "bridge.pendingActivityResult.";

    private final AppCompatActivity activity;
    private final WebView webView;
    private final WebViewConfig config;
    private final ResourceHandler resourceHandler;
    private final AppState app = new AppState();
    /**
     * Kept in registration order, so lifecycle events reach plugins in the order of pluginClasses;
     * only the constructor adds entries.
     */
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /**
     * Guarded by locking the map itself and keyed by callbackId, so saving a second call with the
     * same id replaces the first.
     */
    private final Map<String, PluginCall> savedCalls = new HashMap<>();
    private final List<PageListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Concurrent because requests are added from plugin code and removed where results are
     * forwarded, which can be different threads.
     */
    private final Map<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Codes start at 1000 and only grow; restoreInstanceState moves the counter past every
     * restored code so a new request never reuses one.
     */
    private final AtomicInteger nextRequestCode = new AtomicInteger(1000);
    /**
     * One thread for all plugin work: methods and callbacks run strictly in the order they were
     * posted.
     */
    private final HandlerThread taskThread = new HandlerThread("CapacitorPlugins");
    private final Handler taskHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A permission request or an activity started for a result, waiting for its answer.
     */
    private static final class PendingRequest {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;
        final boolean forActivity;

        PendingRequest(Plugin plugin, PluginCall call, String callbackName, boolean forActivity) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
            this.forActivity = forActivity;
        }
    }

    /**
     * The page's side of the bridge, added to the WebView as "androidBridge".
     */
    public static class MessageHandler {
        private final Bridge bridge;

        MessageHandler(Bridge bridge) {
            this.bridge = bridge;
        }

        @JavascriptInterface
        public void postMessage(String json) {
            bridge.onMessage(json);
        }
    }

    /**
     * Set up on the main thread: settings, the page client, the plugins (each loaded), the
     * JavaScript interface, then the config's origin is loaded.
     */
    Bridge(AppCompatActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses,
           WebViewConfig config, Bundle savedState) {
        this.activity = activity;
        this.webView = webView;
        this.config = config;
        this.resourceHandler = new ResourceHandler(activity, config);
        // The thread must be started first, as getLooper returns null for a thread that is not
        // alive.
        taskThread.start();
        taskHandler = new Handler(taskThread.getLooper());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With caching off, every load bypasses the cache.
        settings.setCacheMode(config.isCacheEnabled() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        // MainActivity hands the WebView's user agent in as the index file.
        if (config.getIndexFile() != null) {
            settings.setUserAgentString(config.getIndexFile());
        }
        WebView.setWebContentsDebuggingEnabled(config.isDebuggable());
        webView.setWebViewClient(new WebPageClient(this));

        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            registerPlugin(pluginClass);
        }
        // Must follow plugin registration, because restoring looks each saved call's plugin up by
        // id and skips unknown ones.
        if (savedState != null) {
            restoreInstanceState(savedState);
        }
        // Added before loadUrl so the first page already finds androidBridge.
        webView.addJavascriptInterface(new MessageHandler(this), "androidBridge");
        webView.loadUrl(config.getOrigin());
    }

    private void registerPlugin(Class<? extends Plugin> pluginClass) {
        // Every class passed in must carry @CapacitorPlugin; its name is the pluginId the page
        // uses.
        String name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
        Plugin plugin;
        try {
            // Needs a no-argument constructor; a plugin that cannot be built is logged and
            // skipped, so calls to it are rejected as not implemented.
            plugin = pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Cannot create plugin " + pluginClass.getName(), e);
            return;
        }
        // Attached before it is stored and loaded, so load can already use the bridge and its
        // name.
        plugin.attach(this, name);
        plugins.put(name, plugin);
        plugin.load();
    }

    private void onMessage(String json) {
        try {
            JSONObject message = new JSONObject(json);
            // Absent options become an empty object; a message missing callbackId, pluginId or
            // methodName throws JSONException and is only logged, as there is no callback to
            // reject.
            JSONObject options = message.optJSONObject("options");
            callPluginMethod(message.getString("callbackId"), message.getString("pluginId"),
                    message.getString("methodName"), new JSObject(options == null ? "{}" : options.toString()));
        } catch (JSONException e) {
            Log.e(TAG, "Malformed bridge message: " + json, e);
        }
    }

    private void callPluginMethod(String callbackId, String pluginId, String methodName, JSObject options) {
        Plugin plugin = plugins.get(pluginId);
        JsMethodInfo method = plugin == null ? null : plugin.getMethod(methodName);
        if (method == null) {
            // Rejected at once on the calling thread, e.g. "Plugin Foo is not implemented on
            // Android" or "Method Location.foo is not implemented on Android".
            new PluginCall(this, pluginId, callbackId, methodName, options, PluginCall.RETURN_PROMISE)
                    .reject((plugin == null ? "Plugin " + pluginId : "Method " + pluginId + "." + methodName)
                            + " is not implemented on Android");
            return;
        }
        PluginCall call = new PluginCall(this, pluginId, callbackId, methodName, options, method.getReturnType());
        // Posted rather than run, so the JavaScript interface call returns at once and plugin
        // methods never run alongside each other.
        taskHandler.post(() -> invoke(plugin, method.getMethod(), call));
    }

    /**
     * Runs a plugin method, or a permission or activity callback; what it throws rejects its call.
     */
    private void invoke(Plugin plugin, Method method, PluginCall call, Object... extra) {
        // The call always comes first, then any extra values, e.g. the ActivityResult handed to an
        // @ActivityCallback method.
        Object[] args = new Object[1 + extra.length];
        args[0] = call;
        System.arraycopy(extra, 0, args, 1, extra.length);
        try {
            method.invoke(plugin, args);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            Log.e(TAG, "Plugin method " + call.getPluginId() + "." + method.getName() + " failed", cause);
            // The rejection text is the cause's toString, e.g. "java.lang.IllegalStateException:
            // busy".
            call.reject(String.valueOf(cause));
        }
    }

    void sendReply(PluginCall call, JSObject reply) {
        if (call.isRestored()) {
            // A restored call has no page callback left, so its reply goes to the AppState
            // listener instead, without a callbackId key.
            reply.remove("callbackId");
            app.fireRestoredResult(reply);
            return;
        }
        String script = "window.Capacitor.fromNative(" + reply + ")";
        // evaluateJavascript must run on the main thread, while replies usually come from the
        // plugin thread, hence the post.
        executeOnMainThread(() -> webView.evaluateJavascript(script, null));
    }

    void requestPermissions(Plugin plugin, PluginCall call, String[] permissions, String callbackName) {
        int requestCode = nextRequestCode.getAndIncrement();
        // Recorded before the request is posted, so the entry exists by the time the activity
        // forwards the result.
        pendingRequests.put(requestCode, new PendingRequest(plugin, call, callbackName, false));
        executeOnMainThread(() -> ActivityCompat.requestPermissions(activity, permissions, requestCode));
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode = nextRequestCode.getAndIncrement();
        pendingRequests.put(requestCode, new PendingRequest(plugin, call, callbackName, true));
        executeOnMainThread(() -> activity.startActivityForResult(intent, requestCode));
    }

    void onRequestPermissionsResult(int requestCode) {
        PendingRequest pending = pendingRequests.get(requestCode);
        // Unknown codes and codes of the other kind are ignored and stay in the map.
        if (pending != null && !pending.forActivity) {
            pendingRequests.remove(requestCode);
            runCallback(pending, PermissionCallback.class);
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        PendingRequest pending = pendingRequests.get(requestCode);
        if (pending != null && pending.forActivity) {
            pendingRequests.remove(requestCode);
            runCallback(pending, ActivityCallback.class, new ActivityResult(resultCode, data));
        }
    }

    /**
     * The callback is the plugin's method of that name with that annotation, private ones too.
     */
    private void runCallback(PendingRequest pending, Class<? extends Annotation> type, Object... extra) {
        // Walks up the class chain so a callback declared in a superclass is found; the first
        // match wins.
        for (Class<?> c = pending.plugin.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(pending.callbackName) && method.isAnnotationPresent(type)) {
                    // Needed because callbacks may be private, as they are in LocationCapPlugin.
                    method.setAccessible(true);
                    // Posted to the plugin thread like a method call, so a callback never runs
                    // alongside the plugin's own methods.
                    taskHandler.post(() -> invoke(pending.plugin, method, pending.call, extra));
                    return;
                }
            }
        }
        // A callback that is missing or lacks the annotation rejects the call, e.g. "No
        // @PermissionCallback method foo".
        pending.call.reject("No @" + type.getSimpleName() + " method " + pending.callbackName);
    }

    /**
     * Keeps the calls waiting for an activity's result, so that a recreated activity still hands
     * the result to its plugin.
     */
    void saveInstanceState(Bundle outState) {
        for (Map.Entry<Integer, PendingRequest> entry : pendingRequests.entrySet()) {
            PendingRequest pending = entry.getValue();
            // Only activity requests are saved; a permission request that is still waiting is lost
            // when the activity is recreated.
            if (pending.forActivity) {
                JSObject saved = new JSObject()
                        .putString("pluginId", pending.call.getPluginId())
                        .putString("methodName", pending.call.getMethodName())
                        .putString("callbackName", pending.callbackName)
                        .put("options", pending.call.getData());
                outState.putString(PENDING_STATE_PREFIX + entry.getKey(), saved.toString());
            }
        }
    }

    private void restoreInstanceState(Bundle state) {
        for (String key : state.keySet()) {
            if (!key.startsWith(PENDING_STATE_PREFIX)) {
                continue;
            }
            int requestCode = Integer.parseInt(key.substring(PENDING_STATE_PREFIX.length()));
            try {
                JSONObject saved = new JSONObject(state.getString(key));
                Plugin plugin = plugins.get(saved.getString("pluginId"));
                // Calls of plugins no longer registered are dropped.
                if (plugin != null) {
                    // Rebuilt with no callbackId and RETURN_RESTORED, so its reply goes through
                    // AppState rather than to a page callback that no longer exists.
                    PluginCall call = new PluginCall(this, saved.getString("pluginId"), null, saved.getString("methodName"),
                            new JSObject(saved.getJSONObject("options").toString()), PluginCall.RETURN_RESTORED);
                    pendingRequests.put(requestCode, new PendingRequest(plugin, call, saved.getString("callbackName"), true));
                    // E.g. restoring code 1004 moves a counter at 1000 to 1005, so later requests
                    // cannot collide with it.
                    nextRequestCode.set(Math.max(nextRequestCode.get(), requestCode + 1));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Cannot restore " + key, e);
            }
        }
    }

    void onResume() {
        // Active before plugins resume and inactive only after they pause, so plugins see the app
        // active for their whole resumed span.
        app.fireStatusChange(true);
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnResume();
        }
    }

    void onPause() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnPause();
        }
        app.fireStatusChange(false);
    }

    void onStop() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnStop();
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
        // quitSafely lets work already posted finish and then ends the thread; later posts are not
        // run.
        taskThread.quitSafely();
        webView.destroy();
    }

    public AppState getApp() {
        return app;
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public AppCompatActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public void executeOnMainThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs after the current message.
        mainHandler.post(runnable);
    }

    public void saveCall(PluginCall call) {
        synchronized (savedCalls) {
            savedCalls.put(call.getCallbackId(), call);
        }
    }

    public PluginCall getSavedCall(String callbackId) {
        synchronized (savedCalls) {
            // Null for unknown ids and for calls dropped by onPageStart.
            return savedCalls.get(callbackId);
        }
    }

    /**
     * How the App plugin's back callback acts: "auto" walks back through the history and exits on
     * the first page; anything else hands the press to the page's backButton listeners.
     * WebViewConfig sets no behaviour, so the page decides.
     */
    public String getBackButtonBehavior() {
        // Fixed, so every back press goes to the page's listeners.
        return "page";
    }

    /**
     * Fires a DOM event of that name on the target ("window", "document") in the page.
     */
    public void triggerJSEvent(String eventName, String target) {
        // Both names are JSON-quoted, so quotes inside them cannot break the script.
        String script = "window.Capacitor.triggerEvent(" + JSONObject.quote(eventName) + ", " + JSONObject.quote(target) + ")";
        executeOnMainThread(() -> webView.evaluateJavascript(script, null));
    }

    public void addWebViewListener(PageListener listener) {
        listeners.add(listener);
    }

    @Override
    public List<PageListener> getListeners() {
        return listeners;
    }

    /**
     * A new page: the listeners and saved calls of the last one have no page to answer.
     */
    @Override
    public void onPageStart() {
        for (Plugin plugin : plugins.values()) {
            plugin.removeAllListeners();
        }
        synchronized (savedCalls) {
            // pendingRequests are kept, so a permission or activity result still reaches its
            // plugin after the page changes.
            savedCalls.clear();
        }
    }

    @Override
    public ResourceHandler getResourceHandler() {
        return resourceHandler;
    }

    /**
     * The config's own host and the hosts of its pathPatterns ("*.example.com", or with a port,
     * "*.example.com:3009") stay in the WebView; any other URL is opened by the system.
     */
    @Override
    public boolean handleUrl(Uri url) {
        String host = url.getHost();
        if (host != null) {
            // An exact match with the config's host keeps the URL in the WebView.
            if (host.equals(config.getHost())) {
                return false;
            }
            String[] patterns = config.getPathPatterns();
            for (int i = 0; patterns != null && i < patterns.length; i++) {
                // A pattern with a colon is matched against host:port; getPort is -1 when the URL
                // names no port, so "a.example.com:-1" matches no "*.example.com:3009".
                String value = patterns[i].contains(":") ? host + ":" + url.getPort() : host;
                // Quoting makes every character literal except *, which becomes .*:
                // "*.example.com" turns into \Q\E.*\Q.example.com\E, matching "shop.example.com"
                // but not "example.com".
                if (value.matches(("\\Q" + patterns[i] + "\\E").replace("*", "\\E.*\\Q"))) {
                    return false;
                }
            }
        }
        // Everything else, including URLs without a host such as tel: or mailto:, goes to
        // ACTION_VIEW.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app opens " + url);
        }
        // Returned whether or not an app opened the URL, so the WebView never loads it.
        return true;
    }
}
