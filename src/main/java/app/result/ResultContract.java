/*
 * Base type for contracts that turn an input into a launch Intent and turn the returned code and
 * data into an output.
 */
package app.result;

import android.content.Context;
import android.content.Intent;

public abstract class ResultContract {
    public abstract Intent createIntent(Context context, Object input);

    public abstract Object parseResult(int resultCode, Intent intent);

    /**
     * Returns null by default; subclasses may override this to supply a SyncResult.
     */
    public SyncResult getSynchronousResult(Context context, Object input) {
        return null;
    }

    /**
     * Immutable holder for a single result value.
     */
    public final static class SyncResult {
        private final Object value;

        public SyncResult(Object value) {
            this.value = value;
        }

        public final Object getValue() {
            return this.value;
        }
    }
}
