package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the JPush server's side, which can't be had here: sends a notification to this
 * device as the server would. It is not part of the app; the start script's `push notify` line
 * and the tests call it.
 */
public final class PushServer {
    private PushServer() {
    }

    /**
     * Returns the notification id it was shown under, or -1 when the device did not show it
     * (push not started in this process, stopped, or outside the push time).
     */
    public static int notify(Context context, String title, String content, String extras) {
        SharedPreferences prefs = JPushInterface.prefs(context);
        NotificationMessage message = new NotificationMessage();
        message.msgId = UUID.randomUUID().toString();
        message.notificationId = prefs.getInt("nextPushId", 1);
        message.notificationTitle = title;
        message.notificationContent = content;
        message.notificationExtras = extras;
        if (!JPushInterface.receive(context, message)) {
            return -1;
        }
        prefs.edit().putInt("nextPushId", message.notificationId + 1).apply();
        return message.notificationId;
    }
}
