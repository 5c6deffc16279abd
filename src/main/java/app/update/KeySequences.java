/*
 * Builds detectors that step through a list of key codes, one key per call, and run an action once
 * the whole list has matched. Each detector keeps its own position, so separate sequences do not
 * interfere. onKey has to be fed every key event, in order.
 */
package app.update;

import android.view.KeyEvent;

import java.util.List;

/**
 * Detects a fixed sequence of key presses.
 */
public abstract class KeySequences {

    public static KeySequenceDetector create(List<Integer> sequence, Runnable onMatched) {
        return new KeySequenceDetector(sequence, onMatched);
    }

    public static class KeySequenceDetector {
        private final List<Integer> sequence;
        private final Runnable onMatched;
        private int position = 0;

        KeySequenceDetector(List<Integer> sequence, Runnable onMatched) {
            this.sequence = sequence;
            this.onMatched = onMatched;
        }

        /**
         * A wrong key restarts the sequence, counting itself if it is the first key. Returns true
         * only for the key that completes the sequence, after the action has run.
         */
        public boolean onKey(int keyCode, KeyEvent event) {
            // The sequence must hold at least one key, since the expected key is read before
            // anything else.
            if (keyCode != sequence.get(position)) {
                // For sequence A,B and keys A,A,B, the second A fails against B but equals the
                // first key, so position becomes 1, and the B that follows completes the match.
                position = keyCode == sequence.get(0) ? 1 : 0;
                return false;
            }
            position++;
            if (position < sequence.size()) {
                return false;
            }
            // Reset before the action runs, so the next key starts a fresh match.
            position = 0;
            onMatched.run();
            return true;
        }
    }
}
