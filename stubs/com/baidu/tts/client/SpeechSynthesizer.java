// Stand-in for the Baidu speech synthesis SDK (com.baidu.tts.client, not served here): a
// synthesizer that makes no sound. speak reports its listener's events in the SDK's order
// (synthesis start and finish, then speech start, progress and finish) on the main thread, with
// no audio data; a null text is refused with a non-zero code and no events; stop drops the
// events not yet sent.
package com.baidu.tts.client;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {
    public static final String PARAM_VOLUME = "volume";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_PITCH = "pitch";

    private static SpeechSynthesizer instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SpeechSynthesizerListener listener;

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    /**
     * The context is ignored in this stub, unlike the SDK's synthesizer, which keeps it for its
     * own use.
     */
    public void setContext(Context context) {
    }

    public synchronized void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int speak(String text, String utteranceId, Bundle params) {
        if (text == null) {
            return -1;
        }
        mainHandler.post(() -> {
            SpeechSynthesizerListener current;
            synchronized (this) {
                current = listener;
            }
            if (current != null) {
                current.onSynthesizeStart(utteranceId);
                current.onSynthesizeFinish(utteranceId);
                current.onSpeechStart(utteranceId);
                current.onSpeechProgressChanged(utteranceId, text.length());
                current.onSpeechFinish(utteranceId);
            }
        });
        return 0;
    }

    public int stop() {
        mainHandler.removeCallbacksAndMessages(null);
        return 0;
    }

    public int release() {
        stop();
        synchronized (SpeechSynthesizer.class) {
            instance = null;
        }
        return 0;
    }
}
