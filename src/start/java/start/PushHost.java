/*
 * Handles push lines. notify hands a title, content and optional extras to PushServer.notify and
 * prints the returned id; a negative id means nothing was shown. open picks the active
 * notification with the latest when, prints its title and fires its content intent, then cancels
 * it if it auto-cancels.
 */
package start;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

import cn.jpush.android.api.PushServer;

/**
 * Push lines. `push notify {"title","content","extras"}`: the push server (stand-in) sends a
 * notification to this device. `push open`: the user taps the newest notification in the
 * notification shade.
 */
class PushHost implements Host.Commands {
    @Override
    public boolean run(Host host, String word, String rest) throws Exception {
        if (!word.equals("push")) {
            return false;
        }
        String[] words = rest.split("\\s+", 2);
        if (words[0].equals("notify")) {
            // A missing argument reads as an empty object. Extras are passed on as their JSON
            // text, or as null when absent.
            JSONObject push = new JSONObject(words.length > 1 ? words[1] : "{}");
            JSONObject extras = push.optJSONObject("extras");
            int id = PushServer.notify(host.app(), push.optString("title"), push.optString("content"),
                    extras == null ? null : extras.toString());
            Page.print(id < 0 ? "push: not shown" : "push: shown #" + id);
        } else if (words[0].equals("open")) {
            NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification newest = null;
            for (StatusBarNotification shown : manager.getActiveNotifications()) {
                // Using >= means that among notifications with the same when, the one listed last
                // wins.
                if (newest == null || shown.getNotification().when >= newest.getNotification().when) {
                    newest = shown;
                }
            }
            if (newest == null) {
                Page.print("push: no notification");
                return true;
            }
            Notification notification = newest.getNotification();
            Page.print("push: open " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            // Firing the content intent stands for the tap, and it happens before any cancel.
            notification.contentIntent.send();
            if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                manager.cancel(newest.getTag(), newest.getId());
            }
        } else {
            Page.print("?? push notify <json> | push open");
        }
        // Every push line counts as handled, even one with an unknown subcommand.
        return true;
    }
}
