// Stand-in for the Baidu speech SDK (com.baidu.speech, not served here): a recogniser that hears
// and recognises nothing. It answers its commands with the events the SDK documents, in their
// order, on the main thread: "asr.start" gives "asr.ready"; "asr.stop" gives "asr.end", then
// "asr.finish" (an error, no result, unless the session was given a final result) and "asr.exit";
// "asr.cancel" gives "asr.exit" and ends the session. What the recognition service would send
// besides (volume, results, errors) to the manager that last started, while its session lasts,
// is played by deliver: the start's `speech` lines and the tests.
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EventManagerFactory {
    /**
     * The manager that last started: the one the microphone's session belongs to.
     */
    private static Recognizer active;

    public static EventManager create(Context context, String name) {
        // The name is ignored and every manager is a recogniser, while the Baidu SDK gives another
        // kind of manager for other names, such as "wp" for wake-up.
        return new Recognizer();
    }

    /**
     * The service's side: sends an event to the listeners of the manager that last started.
     */
    public static synchronized void deliver(String name, String params) {
        if (active != null) {
            if (name.equals("asr.partial")) {
                try {
                    active.finalResult |= "final_result".equals(new JSONObject(params).optString("result_type"));
                } catch (JSONException | NullPointerException e) {
                    // a payload that is not JSON carries no result
                }
            }
            active.post(name, params);
        }
    }

    private static class Recognizer implements EventManager {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<EventListener> listeners = new ArrayList<>();
        private boolean listening = false;
        private boolean finalResult = false;

        @Override
        public synchronized void registerListener(EventListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public synchronized void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public synchronized void send(String name, String params, byte[] data, int offset, int length) {
            // params and data are ignored, so start options given in params change nothing here,
            // unlike the SDK, which reads them as JSON.
            switch (name) {
                case "asr.start":
                    synchronized (EventManagerFactory.class) {
                        active = this;
                    }
                    listening = true;
                    finalResult = false;
                    post("asr.ready", "{}");
                    break;
                case "asr.stop":
                    if (listening) {
                        listening = false;
                        post("asr.end", "{}");
                        post("asr.finish", finalResult ? "{\"error\":0,\"desc\":\"Speech Recognize success.\"}"
                                : "{\"error\":7,\"desc\":\"no recognition result\"}");
                        post("asr.exit", "{}");
                    }
                    break;
                case "asr.cancel":
                    if (listening) {
                        listening = false;
                        post("asr.exit", "{}");
                    }
                    synchronized (EventManagerFactory.class) {
                        if (active == this) {
                            active = null;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Each event goes to the listeners registered when it is handed out.
         */
        void post(String name, String params) {
            mainHandler.post(() -> {
                List<EventListener> current;
                synchronized (this) {
                    current = new ArrayList<>(listeners);
                }
                for (EventListener listener : current) {
                    listener.onEvent(name, params, null, 0, 0);
                }
            });
        }
    }
}
