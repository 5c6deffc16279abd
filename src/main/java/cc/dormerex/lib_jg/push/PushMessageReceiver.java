/*
 * Turns JPush SDK callbacks into JSObjects for the page. The four operator-result callbacks each
 * build their own payload and share answer, which looks the waiting PluginCall up by the message's
 * sequence and settles it once. Arrived and opened notifications are flattened by toData into
 * {msgID, notificationID, title, content, extras} and stored on JPushInstance before being
 * transmitted. Opening a notification also starts the app's launch activity.
 */
package cc.dormerex.lib_jg.push;

import android.content.Context;
import android.content.Intent;

import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.PluginCall;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's JPush receiver. Registration and notifications go to the page through JPushInstance
 * (kept as pending until a JPush plugin delivers them); the answer to a tag, alias or mobile
 * number operation settles the call that JPushCapPlugin cached under its sequence.
 */
public class PushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, String registrationId) {
        JPushInstance.transmitReceiveRegistrationId(registrationId);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage message) {
        JSObject data = new JSObject();
        // When getTags is null the reply carries no tags key at all rather than a null one.
        if (message.getTags() != null) {
            data.put("tags", new JSONArray(message.getTags()));
        }
        answer(message, data);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage message) {
        JSObject data = new JSObject();
        // The checked tag and the boolean check state reach the page as tag and isBind.
        data.putString("tag", message.getCheckTag());
        data.put("isBind", message.getTagCheckStateResult());
        answer(message, data);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage message) {
        answer(message, new JSObject().putString("alias", message.getAlias()));
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage message) {
        answer(message, new JSObject().putString("mobileNumber", message.getMobileNumber()));
    }

    /** Error code 0 resolves the cached call with the sequence and data; any other rejects it. */
    private static void answer(JPushMessage message, JSObject data) {
        // Removing rather than reading the entry means a second result for the same sequence finds
        // nothing and is ignored, as is any result with no cached call.
        PluginCall call = (PluginCall) JPushInstance.cache.remove(message.getSequence());
        if (call == null) {
            return;
        }
        if (message.getErrorCode() == 0) {
            // The sequence is added to whatever the operation returned, e.g. an alias result
            // becomes {alias: "a", sequence: 5}.
            call.resolve(data.put("sequence", message.getSequence()));
        } else {
            // The page gets only the numeric code inside the message text, not the operation's
            // data.
            call.reject("errorCode: " + message.getErrorCode());
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        // Stored before transmitting, so the notification is still held as pending if no plugin is
        // there to take it yet.
        JPushInstance.pendingReceive = toData(message);
        JPushInstance.transmitNotificationReceive(JPushInstance.pendingReceive);
    }

    /** The page gets the opened notification; the app comes to the front. */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        JPushInstance.pendingOpen = toData(message);
        JPushInstance.transmitNotificationOpen(JPushInstance.pendingOpen);
        // getLaunchIntentForPackage returns null when the package has no launcher activity, in
        // which case nothing is started.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // NEW_TASK is required because a receiver's context is not an activity;
            // RESET_TASK_IF_NEEDED lets an existing task come forward.
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        }
    }

    /** Named as addLocalNotification takes a notification; extras that are no JSON object are left out. */
    private static JSObject toData(NotificationMessage message) {
        JSObject extras = new JSObject();
        try {
            // A null extras field also leaves an empty object, so the page always gets an extras
            // key.
            if (message.notificationExtras != null) {
                extras = new JSObject(message.notificationExtras);
            }
        } catch (JSONException e) {
            // left out
        }
        return new JSObject()
                .putString("msgID", message.msgId)
                .put("notificationID", message.notificationId)
                .putString("title", message.notificationTitle)
                .putString("content", message.notificationContent)
                .put("extras", extras);
    }
}
