/*
 * launch simply starts an intent. launchForResult registers a one-off callback with the activity's
 * ActivityResultRegistry under a fresh key, starts the intent through it, and unregisters before
 * handing the ActivityResult to the callback. A shared static counter keeps the keys distinct
 * across every launcher in the process.
 */
package launcher;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicInteger;

import app.result.DefaultResultContract;

/**
 * Starts activities for the given activity. A result is awaited through the activity's result
 * registry, so a launcher may be made in a plugin's load() or at any later time; each launch
 * registers under its own key and unregisters once its result came.
 */
public class ActivityLauncher {
    /**
     * Static, so two launchers on one activity never register under the same key and clash.
     */
    private static final AtomicInteger nextKey = new AtomicInteger();
    private static final DefaultResultContract defaultContract = new DefaultResultContract();
    /**
     * The registry's form of DefaultResultContract: the intent goes out as given, and the result
     * code and data come back as they are.
     */
    private static final ActivityResultContract<Intent, ActivityResult> contract =
            new ActivityResultContract<Intent, ActivityResult>() {
                @Override
                public Intent createIntent(Context context, Intent input) {
                    return defaultContract.createIntent(context, input);
                }

                @Override
                public ActivityResult parseResult(int resultCode, Intent intent) {
                    return defaultContract.parseResult(resultCode, intent);
                }
            };
    private final AppCompatActivity activity;

    public interface ResultCallback {
        void onResult(ActivityResult result);
    }

    public ActivityLauncher(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void launch(Intent intent) {
        activity.startActivity(intent);
    }

    public void launchForResult(Intent intent, ResultCallback callback) {
        @SuppressWarnings("unchecked")
        ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
        // Registering with the registry directly, without a lifecycle owner, is allowed at any
        // time, but the registration then lasts until it is unregistered.
        launcher[0] = activity.getActivityResultRegistry().register(
                "launcher.ActivityLauncher#" + nextKey.getAndIncrement(),
                contract,
                result -> {
                    // Unregistering first frees the key even if the callback throws.
                    launcher[0].unregister();
                    callback.onResult(result);
                });
        launcher[0].launch(intent);
    }
}
