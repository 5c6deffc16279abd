/*
 * Exercises three activity helpers against a Robolectric AppCompatActivity: PermissionRequester
 * with a granted and a refused permission, ActivityLauncher delivering a started activity's
 * result, and ProgressToast shown from a background thread. Each step that posts work to the main
 * thread is followed by idling the main looper, since callbacks and dialogs only appear once it
 * runs.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import permission.PermissionRequester;
import ui.ProgressToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelpersTest {
    /**
     * A plain AppCompatActivity used as host; it needs no layout of its own.
     */
    public static class HostActivity extends AppCompatActivity {
    }

    /**
     * setup() takes the activity through create, start and resume, so it can show prompts and
     * dialogs in every test.
     */
    private final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

    /**
     * Each callback appends its name to the shared list so the order of calls can be compared;
     * onDenied answers false.
     */
    private PermissionRequester.PermissionCallback record(List<String> calls) {
        return new PermissionRequester.PermissionCallback() {
            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public boolean onDenied() {
                calls.add("denied");
                return false;
            }
        };
    }

    @Test
    public void grantedReachesOnSuccessAndDeniedReachesOnDeniedWithTheRationale() {
        // The shadow application decides what the permission check reports: camera counts as
        // granted, recording as denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionRequester requester = new PermissionRequester(activity);
        List<String> calls = new ArrayList<>();

        requester.setRationale("相机", "扫码").request(Manifest.permission.CAMERA, record(calls));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success"), calls);

        requester.setRationale("录音", "语音识别").request(Manifest.permission.RECORD_AUDIO, record(calls));
        // The user refuses the system prompt.
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        // Robolectric only records the request, so the refusal is fed back by calling
        // onRequestPermissionsResult with the recorded request code and permissions.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success", "denied"), calls);
        // After the refusal a dialog is left showing, the one with the rationale set above.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void activityResultReachesLaunchForResultCallback() {
        List<ActivityResult> results = new ArrayList<>();
        // results::add collects every result delivered; exactly one must arrive.
        new ActivityLauncher(activity).launchForResult(new Intent("scan"), results::add);

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("scan", started.getAction());
        // receiveResult hands the result for the recorded intent back to the activity, which
        // passes it to the callback once the looper runs.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("result_string", "42"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertEquals(Activity.RESULT_OK, results.get(0).getResultCode());
        assertEquals("42", results.get(0).getData().getStringExtra("result_string"));
    }

    @Test
    public void progressToastFromAPoolThreadShowsOnTheMainThread() throws Exception {
        // The worker ends before the looper runs, so the dialog can only appear by being posted to
        // the main thread.
        Thread worker = new Thread(() -> ProgressToast.showMessage(activity, "连接失败", 2000));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog toast = ShadowDialog.getLatestDialog();
        assertNotNull(toast);
        assertTrue(toast.isShowing());
        assertTrue(hasText(toast.getWindow().getDecorView(), "连接失败"));
        // Advancing the clock by the 2000 ms asked for dismisses the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(toast.isShowing());
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the string exactly.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
