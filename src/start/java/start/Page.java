/*
 * Turns everything the WebView is asked to evaluate into printed lines. Bridge messages wrapped in
 * the fromNative call are parsed as JSON, printed as method replies or listener events, and kept
 * by callbackId. The back-handler probe is answered with backHandlerResult, and any other script
 * is printed as it is. Every line goes through print into output, and reset empties output
 * together with the reply and listener maps so that a new run starts clean.
 */
package start;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The web page's part: it receives what the app evaluates in the WebView (bridge replies and
 * events through window.Capacitor.fromNative, DOM events, the back handler) and prints it.
 */
public final class Page {
    /**
     * This is the prefix of a bridge message. evaluated strips it and the final parenthesis to
     * leave the JSON argument.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    /** What the page's bridgeCallback_backHandler() returns. */
    static String backHandlerResult = "false";
    /** Every line printed since the start, in order. */
    static final List<String> output = new ArrayList<>();
    /** Each bridge message the page received, by callbackId: the last one. */
    static final Map<String, JSONObject> replies = new HashMap<>();
    /** addListener callbackId -> "Plugin.event". */
    static final Map<String, String> listeners = new HashMap<>();
    /**
     * When true, print also writes each line to standard output.
     */
    static boolean echo = false;

    private Page() {
    }

    static void reset() {
        backHandlerResult = "false";
        output.clear();
        replies.clear();
        listeners.clear();
    }

    /**
     * Synchronized so that lines printed from several threads keep a single order in output.
     */
    public static synchronized void print(String line) {
        output.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    static void evaluated(WebView webView, String script, ValueCallback<String> callback) {
        // Example: window.Capacitor.fromNative({"a":1}) yields {"a":1}. A script with the prefix
        // but no closing parenthesis falls through to the plain eval branch.
        if (script.startsWith(FROM_NATIVE) && script.endsWith(")")) {
            fromNative(script.substring(FROM_NATIVE.length(), script.length() - 1));
        } else if (script.contains("bridgeCallback_backHandler()")) {
            print("page: back handler -> " + backHandlerResult);
        } else {
            print("page: eval " + script);
        }
        // The back-handler probe gets backHandlerResult and every other script gets the text null.
        // Either value is delivered later through post, never during this call.
        if (callback != null) {
            String result = script.contains("bridgeCallback_backHandler()") ? backHandlerResult : "null";
            webView.post(() -> callback.onReceiveValue(result));
        }
    }

    private static void fromNative(String json) {
        try {
            JSONObject message = new JSONObject(json);
            String callbackId = message.optString("callbackId");
            String listener = listeners.get(callbackId);
            boolean ok = message.optBoolean("success");
            // A failed message carries error in place of data. body is null when the chosen key is
            // absent, and then nothing is appended to the printed line.
            Object body = ok ? message.opt("data") : message.opt("error");
            // Only successful messages on a registered listener id print as events. An error on
            // that id prints like a method reply.
            if (listener != null && ok) {
                print("<- event " + listener + " " + body);
            } else {
                print("<- " + message.optString("pluginId") + "." + message.optString("methodName")
                        + " #" + callbackId + (ok ? " ok " : " error ") + (body == null ? "" : body));
            }
            // A later message with the same callbackId replaces the earlier one. The map itself is
            // the lock.
            synchronized (replies) {
                replies.put(callbackId, message);
            }
        } catch (JSONException e) {
            print("page: bad message " + json);
        }
    }
}
