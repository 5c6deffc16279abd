package cn.jpush.android.api;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.service.JPushMessageReceiver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Stand-in for the JPush push SDK's API: the push server can't be had here, so the device's side
 * is kept for real in the stand-in's own preferences (registration id, tags, alias, mobile number,
 * stopped state, badge, push and silence times). Each tag, alias and mobile number operation is
 * answered with its sequence through the app's JPushMessageReceiver, after a server's round trip;
 * registration is answered the same way. Notifications, local ones and those that PushServer
 * sends, are posted through the system's NotificationManager; opening one tells the receiver.
 */
public class JPushInterface {
    private static final String TAG = "JPushInterface";
    /** The stand-in's own error codes (0 is success). */
    public static final int ERROR_NOT_REGISTERED = 1;
    public static final int ERROR_INVALID = 2;
    /** Answers come after this long, as they would from the server. */
    static final long ROUND_TRIP_MS = 100;
    static final String TAG_PUSH = "jpush";
    static final String TAG_LOCAL = "jpush_local";
    private static final String CHANNEL = "jpush";
    private static final String CHANNEL_SILENT = "jpush_silent";

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<Long, Runnable> scheduled = new HashMap<>();
    private static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<>();
    private static boolean debug;
    /** The application that called init in this process: before it, nothing is registered. */
    private static Context registeredApp;

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    private static boolean isRegistered(Context context) {
        return registeredApp == context.getApplicationContext();
    }

    private static void log(String text) {
        if (debug) {
            Log.d(TAG, text);
        }
    }

    /** Sends one event to the app's receiver after a server's round trip. */
    private static void answer(Context context, String kind, Serializable message) {
        Context app = context.getApplicationContext();
        handler.postDelayed(() -> app.sendBroadcast(JPushMessageReceiver.intent(app, kind, message)), ROUND_TRIP_MS);
    }

    public static void setDebugMode(boolean on) {
        debug = on;
    }

    /** Registers the device: its registration id is made once and kept; the receiver gets it. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("registrationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            prefs.edit().putString("registrationId", id).apply();
        }
        registeredApp = context.getApplicationContext();
        log("registered " + id);
        answer(context, JPushMessageReceiver.KIND_REGISTER, id);
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registrationId", "");
    }

    public static boolean getConnectionState(Context context) {
        // Derived here only from init in this process and the stopped flag, whereas the SDK
        // reports whether its connection to the push server is up.
        return isRegistered(context) && !isPushStopped(context);
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static void setNotificationCallBackEnable(Context context, boolean enable) {
        prefs(context).edit().putBoolean("notificationCallback", enable).apply();
    }

    public static void setBadgeNumber(Context context, int number) {
        // Only stored here, whereas the SDK also shows the number on the launcher icon where the
        // device supports badges.
        prefs(context).edit().putInt("badge", number).apply();
    }

    /** Pushes show on these days (0 is Sunday), from startHour to endHour inclusive. */
    public static void setPushTime(Context context, Set<Integer> days, int startHour, int endHour) {
        prefs(context).edit().putString("pushDays", TextUtils.join(",", days))
                .putInt("pushStartHour", startHour).putInt("pushEndHour", endHour).apply();
    }

    /** Pushes in this time come without sound; an end before the start runs over midnight. */
    public static void setSilenceTime(Context context, int startHour, int startMinute, int endHour, int endMinute) {
        prefs(context).edit().putInt("silenceStart", startHour * 60 + startMinute)
                .putInt("silenceEnd", endHour * 60 + endMinute).apply();
    }

    /** At most this many notifications stay shown; the oldest go first. */
    public static void setLatestNotificationNumber(Context context, int number) {
        // With nothing set, the stored 0 lifts the limit here (see show), whereas the SDK keeps
        // the latest five by default.
        prefs(context).edit().putInt("latestNumber", number).apply();
    }

    /** Kept only: no geofences are sent here. */
    public static void setGeofenceInterval(Context context, long interval) {
        prefs(context).edit().putLong("geofenceInterval", interval).apply();
    }

    /** Kept only: no geofences are sent here. */
    public static void setMaxGeofenceNumber(Context context, int maxNumber) {
        prefs(context).edit().putInt("maxGeofenceNumber", maxNumber).apply();
    }

    public static void setPushNotificationBuilder(Integer builderId, BasicPushNotificationBuilder builder) {
        synchronized (builders) {
            // Kept only: show never looks a builder up, so every notification gets the same look,
            // whereas the SDK styles a notification with the builder whose id it names.
            builders.put(builderId, builder);
        }
    }

    /** Activity time is reported to the server, which is not here. */
    public static void onResume(Context context) {
        log("resume " + context);
    }

    public static void onPause(Context context) {
        log("pause " + context);
    }

    public static void reportNotificationOpened(Context context, String msgId) {
        // Only logged here, whereas the SDK sends the open to the server for its statistics.
        log("opened " + msgId);
    }

    /** Asks for the notification permission where the system has one (Android 13 on). */
    public static void requestPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context instanceof Activity
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    // ---- tags, alias, mobile number: answered with their sequence ----

    private static JPushMessage operation(Context context, int sequence) {
        JPushMessage message = new JPushMessage();
        message.sequence = sequence;
        message.errorCode = isRegistered(context) ? 0 : ERROR_NOT_REGISTERED;
        return message;
    }

    private static void tagOperation(Context context, int sequence, Consumer<Set<String>> change) {
        JPushMessage message = operation(context, sequence);
        if (message.errorCode == 0) {
            SharedPreferences prefs = prefs(context);
            Set<String> tags = new TreeSet<>(prefs.getStringSet("tags", Collections.emptySet()));
            change.accept(tags);
            prefs.edit().putStringSet("tags", tags).apply();
            message.tags = tags;
        }
        answer(context, JPushMessageReceiver.KIND_TAGS, message);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        // Tags are not checked here and any set is stored, whereas the SDK refuses tags of bad
        // form, too long or too many with an error code.
        tagOperation(context, sequence, kept -> {
            kept.clear();
            kept.addAll(tags);
        });
    }

    public static void addTags(Context context, int sequence, Set<String> tags) {
        tagOperation(context, sequence, kept -> kept.addAll(tags));
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        tagOperation(context, sequence, kept -> kept.removeAll(tags));
    }

    public static void cleanTags(Context context, int sequence) {
        tagOperation(context, sequence, Set::clear);
    }

    public static void getAllTags(Context context, int sequence) {
        tagOperation(context, sequence, kept -> {
        });
    }

    public static void checkTagBindState(Context context, int sequence, String tag) {
        JPushMessage message = operation(context, sequence);
        message.checkTag = tag;
        message.tagCheckStateResult = prefs(context).getStringSet("tags", Collections.emptySet()).contains(tag);
        answer(context, JPushMessageReceiver.KIND_CHECK_TAG, message);
    }

    public static void setAlias(Context context, int sequence, String alias) {
        JPushMessage message = operation(context, sequence);
        // Only an empty alias is refused here, whereas the SDK also refuses one of bad form or too
        // long.
        if (message.errorCode == 0 && TextUtils.isEmpty(alias)) {
            message.errorCode = ERROR_INVALID;
        } else if (message.errorCode == 0) {
            prefs(context).edit().putString("alias", alias).apply();
            message.alias = alias;
        }
        answer(context, JPushMessageReceiver.KIND_ALIAS, message);
    }

    public static void deleteAlias(Context context, int sequence) {
        JPushMessage message = operation(context, sequence);
        if (message.errorCode == 0) {
            prefs(context).edit().remove("alias").apply();
        }
        answer(context, JPushMessageReceiver.KIND_ALIAS, message);
    }

    public static void getAlias(Context context, int sequence) {
        JPushMessage message = operation(context, sequence);
        message.alias = prefs(context).getString("alias", null);
        answer(context, JPushMessageReceiver.KIND_ALIAS, message);
    }

    public static void setMobileNumber(Context context, int sequence, String mobileNumber) {
        JPushMessage message = operation(context, sequence);
        // Only an empty number is refused here, whereas the SDK also checks the number's form.
        if (message.errorCode == 0 && TextUtils.isEmpty(mobileNumber)) {
            message.errorCode = ERROR_INVALID;
        } else if (message.errorCode == 0) {
            prefs(context).edit().putString("mobileNumber", mobileNumber).apply();
            message.mobileNumber = mobileNumber;
        }
        answer(context, JPushMessageReceiver.KIND_MOBILE_NUMBER, message);
    }

    // ---- notifications ----

    /** Posted at its broadcast time; one of the same id replaces it. */
    public static void addLocalNotification(Context context, JPushLocalNotification local) {
        NotificationMessage message = new NotificationMessage();
        message.msgId = "local-" + local.getNotificationId();
        message.notificationId = (int) local.getNotificationId();
        message.notificationTitle = local.getTitle();
        message.notificationContent = local.getContent();
        message.notificationExtras = local.getExtras();
        Context app = context.getApplicationContext();
        Runnable post = () -> {
            synchronized (scheduled) {
                scheduled.remove(local.getNotificationId());
            }
            show(app, message, TAG_LOCAL, false);
        };
        removeLocalNotification(context, local.getNotificationId());
        synchronized (scheduled) {
            scheduled.put(local.getNotificationId(), post);
        }
        handler.postDelayed(post, Math.max(0, local.getBroadcastTime() - System.currentTimeMillis()));
    }

    public static void removeLocalNotification(Context context, long notificationId) {
        synchronized (scheduled) {
            Runnable post = scheduled.remove(notificationId);
            if (post != null) {
                handler.removeCallbacks(post);
            }
        }
        manager(context).cancel(TAG_LOCAL, (int) notificationId);
    }

    public static void clearLocalNotifications(Context context) {
        synchronized (scheduled) {
            for (Runnable post : scheduled.values()) {
                handler.removeCallbacks(post);
            }
            scheduled.clear();
        }
        cancelShown(context, Collections.singletonList(TAG_LOCAL));
    }

    public static void clearAllNotifications(Context context) {
        cancelShown(context, Arrays.asList(TAG_PUSH, TAG_LOCAL));
    }

    public static void clearNotificationById(Context context, int notificationId) {
        manager(context).cancel(TAG_PUSH, notificationId);
        manager(context).cancel(TAG_LOCAL, notificationId);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The shown notifications of these tags, oldest first. */
    private static List<StatusBarNotification> shown(Context context, List<String> tags) {
        List<StatusBarNotification> shown = new ArrayList<>();
        for (StatusBarNotification notification : manager(context).getActiveNotifications()) {
            if (tags.contains(notification.getTag())) {
                shown.add(notification);
            }
        }
        shown.sort(Comparator.comparingLong(notification -> notification.getNotification().when));
        return shown;
    }

    private static void cancelShown(Context context, List<String> tags) {
        for (StatusBarNotification notification : shown(context, tags)) {
            manager(context).cancel(notification.getTag(), notification.getId());
        }
    }

    /**
     * A push from the server: dropped before init in this process or while push is stopped, not
     * shown outside the push time, shown without sound in the silence time. Returns whether shown.
     */
    static boolean receive(Context context, NotificationMessage message) {
        SharedPreferences prefs = prefs(context);
        if (!isRegistered(context) || isPushStopped(context)) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        String days = prefs.getString("pushDays", null);
        if (days != null && (!Arrays.asList(days.split(",")).contains(String.valueOf(now.get(Calendar.DAY_OF_WEEK) - 1))
                || hour < prefs.getInt("pushStartHour", 0) || hour > prefs.getInt("pushEndHour", 23))) {
            log("outside push time: " + message.msgId);
            return false;
        }
        int minute = hour * 60 + now.get(Calendar.MINUTE);
        int start = prefs.getInt("silenceStart", -1);
        int end = prefs.getInt("silenceEnd", -1);
        boolean silent = start >= 0 && (start <= end ? minute >= start && minute < end : minute >= start || minute < end);
        show(context, message, TAG_PUSH, silent);
        return true;
    }

    private static void show(Context context, NotificationMessage message, String tag, boolean silent) {
        SharedPreferences prefs = prefs(context);
        NotificationManager manager = manager(context);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = silent ? CHANNEL_SILENT : CHANNEL;
            manager.createNotificationChannel(new NotificationChannel(channel, silent ? "Push (silent)" : "Push",
                    silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, channel);
        } else {
            builder = new Notification.Builder(context).setDefaults(silent ? 0 : Notification.DEFAULT_ALL);
        }
        PendingIntent open = PendingIntent.getBroadcast(context, (tag + message.notificationId).hashCode(),
                JPushMessageReceiver.intent(context, JPushMessageReceiver.KIND_OPENED, message),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(message.notificationTitle)
                .setContentText(message.notificationContent)
                .setAutoCancel(true)
                .setContentIntent(open);
        manager.notify(tag, message.notificationId, builder.build());
        int latest = prefs.getInt("latestNumber", 0);
        List<StatusBarNotification> shown = shown(context, Arrays.asList(TAG_PUSH, TAG_LOCAL));
        for (int i = 0; latest > 0 && i < shown.size() - latest; i++) {
            manager.cancel(shown.get(i).getTag(), shown.get(i).getId());
        }
        if (prefs.getBoolean("notificationCallback", true)) {
            context.sendBroadcast(JPushMessageReceiver.intent(context, JPushMessageReceiver.KIND_ARRIVED, message));
        }
    }
}
