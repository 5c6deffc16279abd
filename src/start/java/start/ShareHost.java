/*
 * Plays the system's part for the share chooser and the capture screen. chooser either returns
 * RESULT_CANCELED to the front activity, or, for a picked component, first fires any matching
 * pending broadcast with EXTRA_CHOSEN_COMPONENT, calls host.pump, and then returns RESULT_OK. scan
 * passes text straight to the open CaptureFragment's decode handler.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.uuzuche.lib_zxing.activity.CaptureFragment;

/**
 * The system's part for sharing and scanning:
 * `chooser <package>/<activity>` the user picks that app in the share chooser (the system tells the
 * chooser's sender which one, then the chooser returns); `chooser cancel` the user closes it;
 * `scan <text>` the camera of the open capture screen decodes that text (`scan` alone: nothing
 * could be read).
 */
class ShareHost implements Host.Commands {
    @Override
    public boolean run(Host host, String word, String rest) throws Exception {
        switch (word) {
            case "chooser":
                chooser(host, rest.trim());
                return true;
            case "scan":
                scan(host, rest.trim());
                return true;
            default:
                return false;
        }
    }

    private void chooser(Host host, String pick) throws Exception {
        Activity caller = host.front();
        Intent chooser = new Intent(Intent.ACTION_CHOOSER).addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel sends no broadcast, only the cancelled result.
        if (pick.equals("cancel")) {
            shadowOf(caller).receiveResult(chooser, Activity.RESULT_CANCELED, null);
            Page.print("chooser: cancelled");
            return;
        }
        // pick has the form package/activity, and the short form with a leading dot after the
        // slash is also accepted.
        ComponentName component = ComponentName.unflattenFromString(pick);
        // FLAG_NO_CREATE looks up a broadcast PendingIntent that already exists for request code 0
        // and this intent, instead of making one. null means there is none, and nothing is sent.
        PendingIntent sender = PendingIntent.getBroadcast(host.app(), 0, new Intent(Intent.EXTRA_CHOSEN_COMPONENT),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        if (sender != null) {
            // The fill-in intent adds the chosen component as an extra on the broadcast.
            sender.send(host.app(), 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, component));
        }
        // Called between the chosen-component broadcast and the result, so whatever it processes
        // comes before the result arrives.
        host.pump(50);
        shadowOf(caller).receiveResult(chooser, Activity.RESULT_OK, null);
        Page.print("chooser: picked " + component.flattenToShortString());
    }

    private void scan(Host host, String text) {
        Activity front = host.front();
        // Only fragments registered directly with the front activity's support fragment manager
        // are searched. The first CaptureFragment found gets the text.
        if (front instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) front).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CaptureFragment) {
                    ((CaptureFragment) fragment).handleDecode(text, null);
                    return;
                }
            }
        }
        Page.print("scan: no capture screen open");
    }
}
