/*
 * request registers a one-off callback with the activity's result registry, launches the system
 * prompt for the given permissions, and unregisters as soon as the answer arrives. The rationale
 * strings are captured when the request is made, so a later setRationale does not change the
 * dialog of a request that is still pending. A static key counter keeps every registration's key
 * distinct.
 */
package permission;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for runtime permissions through the activity's result registry, so it may be made in a
 * plugin's load() or at any later time. Each request registers under its own key and unregisters
 * once its result came. A refusal that the callback does not handle (onDenied returns false) shows
 * the rationale in a dialog.
 */
public class PermissionRequester {
    private static final AtomicInteger nextKey = new AtomicInteger();
    private final AppCompatActivity activity;
    /**
     * Shared by all later requests until setRationale changes them.
     */
    private String title = "";
    private String text = "";

    public interface PermissionCallback {
        void onSuccess();

        /**
         * Returns true when the refusal was handled here, so no rationale is shown.
         */
        boolean onDenied();
    }

    public PermissionRequester(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Sets what the rationale names: the permission and the feature that needs it.
     */
    public PermissionRequester setRationale(String title, String text) {
        this.title = title;
        this.text = text;
        // Returning this allows setRationale(...).request(...) in one chain.
        return this;
    }

    public void request(String permission, PermissionCallback callback) {
        // A single permission goes through the array form, so the same rules apply.
        request(new String[]{permission}, callback);
    }

    /**
     * onSuccess only when every permission is granted. Permissions already granted answer without
     * a prompt.
     */
    public void request(String[] permissions, PermissionCallback callback) {
        // Copied now because setRationale may change the fields before the answer arrives.
        String rationaleTitle = title;
        String rationaleText = text;
        @SuppressWarnings("unchecked")
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register(
                "permission.PermissionRequester#" + nextKey.getAndIncrement(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    // An empty result means the request was cancelled.
                    if (!result.isEmpty() && !result.containsValue(false)) {
                        callback.onSuccess();
                    } else if (!callback.onDenied()) {
                        showRationale(rationaleTitle, rationaleText);
                    }
                });
        launcher[0].launch(permissions);
    }

    private void showRationale(String title, String text) {
        // The title reads "需要<title>权限" (title permission needed), the message asks the user to
        // allow it in system settings, and the 确定 (OK) button only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("需要" + title + "权限")
                .setMessage(text + "需要" + title + "权限，请在系统设置中允许")
                .setPositiveButton("确定", null)
                .show();
    }
}
