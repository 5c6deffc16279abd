/*
 * Result contract that launches a caller-supplied Intent unchanged and returns the raw result code
 * and data wrapped in an ActivityResult.
 */
package app.result;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DefaultResultContract extends ResultContract {
    /**
     * The Companion holds no state, and the argument to its public constructor is unused.
     */
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public Intent buildIntent(Context context, Intent intent) {
        return intent;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        // The input must be an Intent; any other type fails the cast with a ClassCastException.
        return buildIntent(context, (Intent) input);
    }
}
