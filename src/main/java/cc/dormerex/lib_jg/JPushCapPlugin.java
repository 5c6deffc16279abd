/*
 * Exposes the push SDK to web code as the "JPush" plugin: each plugin method reads its arguments
 * from the PluginCall, checks them, calls the matching JPushInterface method and settles the call.
 * Methods that map to a local query or setting resolve at once, or reject with a short message
 * when an argument is missing or out of range. Alias, tag and mobile-number requests carry a
 * caller-chosen sequence and leave the call open in JPushInstance.cache under that sequence, so a
 * later result can be matched to it. A JPushInstance built with this plugin receives the load and
 * resume lifecycle events.
 */
package cc.dormerex.lib_jg;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import cc.dormerex.lib_jg.push.JPushInstance;
import cc.dormerex.lib_webview.JSObject;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.PluginCall;
import cc.dormerex.lib_webview.PluginMethod;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

@CapacitorPlugin(name = "JPush")
@Keep
public class JPushCapPlugin extends Plugin {
    private static final String TAG = "JPushCapPlugin";

    /**
     * Helper built with this plugin as its argument; load and handleOnResume forward to it, and
     * handleOnDestroy clears the reference.
     */
    private JPushInstance jPushInstance = new JPushInstance(this);


    @Override
    public void load() {
        super.load();

        // Runs after super.load(), so the base plugin's setup is done before the helper starts.
        jPushInstance.onLoad();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Host-driven resume, separate from the onResume plugin method that web code calls itself.
        jPushInstance.onResume();
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        jPushInstance = null;
    }

    /*添加本地通知*/
    @Keep
    @PluginMethod
    public void addLocalNotification(PluginCall call) {
        // builderId, notificationID and broadcastTime are required; content and title are passed
        // on as read, even when absent.
        Integer builderId = call.getInt("builderId");
        String content = call.getString("content");
        String title = call.getString("title");
        Integer notificationID = call.getInt("notificationID");
        Integer broadcastTime = call.getInt("broadcastTime");
        // extrasStr defaults to an empty string, which keeps the empty JSObject; any non-empty
        // text must parse as JSON, and a parse failure rejects before the required fields are even
        // checked.
        String extrasStr = call.getString("extrasStr", "");
        JSObject extras = new JSObject();
        if (!TextUtils.isEmpty(extrasStr)) {
            try {
                extras = new JSObject(extrasStr);
            } catch (Exception e) {
                call.reject("error extrasStr");
                return;
            }
        }

        if (builderId == null) {
            call.reject("error builderId");
            return;
        }
        if (notificationID == null) {
            call.reject("error notificationID");
            return;
        }
        if (broadcastTime == null) {
            call.reject("error broadcastTime");
            return;
        }
        // broadcastTime is a delay, not a timestamp: with broadcastTime 5000 the notification is
        // scheduled for the current time plus 5000 ms, and adding the Integer to the long from
        // currentTimeMillis is done in long arithmetic.
        JPushLocalNotification localNotification = new JPushLocalNotification();
        //指定通知栏样式
        localNotification.setBuilderId(builderId);
        //内容
        localNotification.setContent(content);
        //标题
        localNotification.setTitle(title);
        //通知栏消息id
        localNotification.setNotificationId(notificationID);
        //广播延迟时间(从现在起long毫秒)
        localNotification.setBroadcastTime(System.currentTimeMillis() + broadcastTime);
        //设置附加字段
        localNotification.setExtras(extras.toString());
        JPushInterface.addLocalNotification(getActivity(), localNotification);
        // Resolves once the notification is handed to the SDK; with a delay, display happens
        // later.
        call.resolve();
    }

    /*添加标签*/
    @Keep
    @PluginMethod
    public void addTags(PluginCall call) {
        // The tags become a set, so repeats collapse: ["a","a","b"] is sent as two tags, and an
        // empty array sends an empty set.
        Set<String> tags = new HashSet<>();
        int sequence;
        try {
            JSObject params = call.getObject("params");
            // A params object lacking sequence or tags throws JSONException, which rejects the
            // call before anything reaches the SDK.
            sequence = params.getInt("sequence");
            JSONArray jsonArray = params.getJSONArray("tags");
            for (int i = 0; i < jsonArray.length(); i++) {
                tags.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject("Parameters error.");
            return;
        }

        //添加tag
        JPushInterface.addTags(getContext(), sequence, tags);
        // The call is not resolved here: it stays open, stored under its sequence in
        // JPushInstance.cache for the SDK's asynchronous reply to settle. Reusing a sequence that
        // is still pending puts a second call under the same key.
        JPushInstance.cache.put(sequence, call);
    }

    @Keep
    @PluginMethod
    public void areNotificationEnabled(PluginCall call) {
        JSObject value = new JSObject();
        // Reports the app-level notification switch under isEnabled; nothing here prompts the
        // user.
        value.put("isEnabled", hasPermission());
        call.resolve(value);
    }

    /**
     * This reports whether
     * notifications are enabled for the app, not a runtime permission grant.
     */
    private boolean hasPermission() {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled();
    }

    /*检查标签绑定状态*/
    @Keep
    @PluginMethod
    public void checkTagBindState(PluginCall call) {
        int sequence;
        String tag;
        try {
            JSObject params = call.getObject("params");
            sequence = params.getInt("sequence");
            // Same sequence-and-cache pattern as addTags, with a single tag string instead of a
            // list.
            tag = params.getString("tag");
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject("Parameters error.");
            return;
        }

        //检查tag绑定状态
        JPushInterface.checkTagBindState(getContext(), sequence, tag);
        JPushInstance.cache.put(sequence, call);
    }

    /*清除所有标签*/
    @Keep
    @PluginMethod
    public void cleanTags(PluginCall call) {
        int sequence;
        try {
            JSObject params = call.getObject("params");
            // Only the sequence is read; the call is then left open in the cache like the other
            // alias and tag requests.
            sequence = params.getInt("sequence");
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject("Parameters error.");
            return;
        }

        //清除所有标签
        JPushInterface.cleanTags(getContext(), sequence);
        JPushInstance.cache.put(sequence, call);
    }

    /*清除所有通知栏*/
    @PluginMethod(returnType = "none")
    @Keep
    public void clearAllNotification(PluginCall call) {
        // Declared with returnType none, and the call is neither resolved nor rejected.
        JPushInterface.clearAllNotifications(getActivity());
    }

    /*清除所有本地通知*/
    @PluginMethod(returnType = "none")
    @Keep
    public void clearLocalNotifications(PluginCall call) {
        JPushInterface.clearLocalNotifications(getActivity());
    }

    /*根据展示的ID清除指定通知栏*/
    @Keep
    @PluginMethod
    public void clearNotificationById(PluginCall call) {
        // The -1 default makes a missing notificationId a rejection, and an explicit -1 is
        // rejected the same way; any other value, including 0, goes to the SDK.
        Integer notificationId = call.getInt("notificationId", -1);
        if (notificationId == null || notificationId == -1) {
            call.reject("error id");
            return;
        }
        JPushInterface.clearNotificationById(getActivity(), notificationId);
        call.resolve();
    }

    /*删除别名*/
    @Keep
    @PluginMethod
    public void deleteAlias(PluginCall call) {
        int sequence;
        try {
            JSObject params = call.getObject("params");
            sequence = params.getInt("sequence");
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject("Parameters error.");
            return;
        }

        //删除别名
        JPushInterface.deleteAlias(getContext(), sequence);
        JPushInstance.cache.put(sequence, call);
    }

    /*删除标签*/
    @Keep
    @PluginMethod
    public void deleteTags(PluginCall call) {
        Set<String> tags = new HashSet<>();
        int sequence;
        try {
            JSObject params = call.getObject("params");
            sequence = params.getInt("sequence");
            JSONArray jsonArray = params.getJSONArray("tags");
            for (int i = 0; i < jsonArray.length(); i++) {
                tags.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject("Parameters error.");
            return;
        }

        //删除tag
        JPushInterface.deleteTags(getContext(), sequence, tags);
        JPushInstance.cache.put(sequence, call);
    }

    /*获取别名*/
    @Keep
    @PluginMethod
    public void getAlias(PluginCall call) {
        int sequence;
        try {
            JSObject params = call.getObject("params");
            sequence = params.getInt("sequence");
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject("Parameters error.");
            return;
        }
        //获取别名
        JPushInterface.getAlias(getContext(), sequence);
        JPushInstance.cache.put(sequence, call);
    }

    /*获取所有标签*/
    @Keep
    @PluginMethod
    public void getAllTags(PluginCall call) {
        int sequence;
        try {
            JSObject params = call.getObject("params");
            sequence = params.getInt("sequence");
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject("Parameters error.");
            return;
        }

        //获取所有tag
        JPushInterface.getAllTags(getContext(), sequence);
        JPushInstance.cache.put(sequence, call);
    }

    /*获取连接状态*/
    @Keep
    @PluginMethod
    public void getConnectionState(PluginCall call) {
        JSObject result = new JSObject();
        // The SDK's connection flag is returned under isConnected.
        result.put("isConnected", JPushInterface.getConnectionState(getContext()));
        call.resolve(result);
    }

    /*获取注册id*/
    @Keep
    @PluginMethod
    public void getRegistrationID(PluginCall call) {
        JSObject jsObject = new JSObject();

        String registrationID = JPushInterface.getRegistrationID(getContext());
        jsObject.putString("value", registrationID);
        call.resolve(jsObject);
    }

    /*初始化*/
    @Keep
    @PluginMethod
    public void init(PluginCall call) {
        // Notification callbacks are switched on before init, so the setting is in place when the
        // SDK starts.
        JPushInterface.setNotificationCallBackEnable(getContext(), true);
        JPushInterface.init(getContext());
        call.resolve();
    }

    /*获取推送是否被停止状态*/
    @Keep
    @PluginMethod
    public void isPushStopped(PluginCall call) {
        JSObject result = new JSObject();
        result.put("isStopped", JPushInterface.isPushStopped(getContext()));
        call.resolve(result);
    }

    /**
     * Public wrapper around the protected notifyListeners so other classes, such as JPushInstance,
     * which is built with this plugin, can emit events; every event is sent with true as the third
     * argument.
     */
    public void notifyListenersPublic(String eventName, JSObject jsonObject) {
        notifyListeners(eventName, jsonObject, true);
    }

    @Keep
    @PluginMethod(returnType = "none")
    public void onPause(PluginCall call) {
        // Called from web code, unlike handleOnResume which the host drives; neither this nor
        // onResume settles the call.
        JPushInterface.onPause(getActivity());
    }

    @Keep
    @PluginMethod(returnType = "none")
    public void onResume(PluginCall call) {
        JPushInterface.onResume(getActivity());
    }

    /*删除本地通知*/
    @Keep
    @PluginMethod
    public void removeLocalNotification(PluginCall call) {
        Integer notificationID = call.getInt("notificationID");

        if (notificationID == null) {
            call.reject("error notificationID");
            return;
        }
        JPushInterface.removeLocalNotification(getActivity(), notificationID);

        call.resolve();
    }

    /*上报有效通知*/
    @Keep
    @PluginMethod(returnType = "none")
    public void reportNotificationOpened(PluginCall call) {
        String msgID = call.getString("msgID");
        JPushInterface.reportNotificationOpened(getActivity(), msgID);
    }

    void requestPermission(PluginCall call) {
        JPushInterface.requestPermission(getActivity());
    }

    /*恢复推送服务*/
    @Keep
    @PluginMethod
    public void resumePush(PluginCall call) {
        //恢复推送服务
        JPushInterface.resumePush(getContext());
        call.resolve();
    }

    /*设置别名*/
    @Keep
    @PluginMethod
    public void setAlias(PluginCall call) {
        int sequence;
        String alias;
        try {
            JSObject params = call.getObject("params");
            sequence = params.getInt("sequence");
            // alias and sequence both come from params; the call then waits in the cache like the
            // other alias requests.
            alias = params.getString("alias");
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject("Parameters error.");
            return;
        }
        //设置别名
        JPushInterface.setAlias(getContext(), sequence, alias);
        JPushInstance.cache.put(sequence, call);
    }

    /*设置角标*/
    @Keep
    @PluginMethod
    public void setBadgeNumber(PluginCall call) {
        // Only presence is checked; the badge value is passed to the SDK without a range check.
        Integer badgeNumb = call.getInt("badgeNumb");
        if (badgeNumb == null) {
            call.reject("error badgeNumb");
            return;
        }
        JPushInterface.setBadgeNumber(getContext(), badgeNumb); //设置角标
        call.resolve();
    }

    /*basic样式*/
    @Keep
    @PluginMethod
    public void setBasicPushNotificationBuilder(PluginCall call) {
        BasicPushNotificationBuilder basicPushNotificationBuilder = new BasicPushNotificationBuilder(getActivity());
        basicPushNotificationBuilder.developerArg0 = "Basic builder 1";
        // Registers the basic builder under id 1, the builderId a local notification can pass to
        // use this style.
        JPushInterface.setPushNotificationBuilder(1, basicPushNotificationBuilder);
        call.resolve();
    }

    /*围栏*/
    @Keep
    @PluginMethod
    public void setGeofenceInterval(PluginCall call) {
        // interval is read as a Long and only checked for presence.
        Long interval = call.getLong("interval");
        if (interval == null) {
            call.reject("error interval");
            return;
        }
        JPushInterface.setGeofenceInterval(getActivity(), interval);
        call.resolve();
    }

    /*设置保留最近通知条数*/
    @Keep
    @PluginMethod
    public void setLatestNotificationNum(PluginCall call) {
        // The -1 default makes a missing num a rejection; an explicit -1 is rejected too.
        Integer num = call.getInt("num", -1);
        if (num != null && num == -1) {
            call.reject("error num");
            return;
        }
        JPushInterface.setLatestNotificationNumber(getContext(), num);
        call.resolve();
    }

    /*围栏*/
    @Keep
    @PluginMethod
    public void setMaxGeofenceNumber(PluginCall call) {
        Integer maxNumber = call.getInt("maxNumber");

        if (maxNumber == null) {
            call.reject("error maxNumber");
            return;
        }
        JPushInterface.setMaxGeofenceNumber(getContext(), maxNumber);
        call.resolve();
    }

    /*设置手机号*/
    @Keep
    @PluginMethod
    public void setMobileNumber(PluginCall call) {
        int sequence;
        String mobileNumber;
        try {
            JSObject params = call.getObject("params");
            sequence = params.getInt("sequence");
            mobileNumber = params.getString("mobileNumber");
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject("Parameters error.");
            return;
        }

        // Cached before the SDK request rather than after it as in the tag and alias methods, so
        // the entry already exists if a result arrives during the request.
        JPushInstance.cache.put(sequence, call);
        //设置手机号
        JPushInterface.setMobileNumber(getContext(), sequence, mobileNumber);

    }

    /*推送时间段*/
    @Keep
    @PluginMethod()
    public void setPushTime(PluginCall call) {
        // 允许推送的星期几
        Set<Integer> days = new HashSet<>();
        // Hours are only checked for presence, not range, and only after the day list has been
        // read.
        Integer startHour = call.getInt("startHour");
        Integer endHour = call.getInt("endHour");


        try {
            // Any failure while reading dayArray, such as a non-numeric entry like "mon", is
            // caught as Exception and rejects with the days message; repeated days collapse in the
            // set.
            JSONArray jsonArray = call.getArray("dayArray");
            for (int i = 0; i < jsonArray.length(); i++) {
                days.add(jsonArray.getInt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            call.reject("error reading days json");
            return;
        }

        if (startHour != null && endHour != null) {
            JPushInterface.setPushTime(getContext(), days, startHour, endHour);
            call.resolve();
        } else {
            call.reject("error reading hour json");
        }

    }

    /*设置静默时间*/
    @Keep
    @PluginMethod
    public void setSilenceTime(PluginCall call) {
        Integer startHour = call.getInt("startHour");
        Integer startMinute = call.getInt("startMinute");
        Integer endHour = call.getInt("endHour");
        Integer endMinute = call.getInt("endMinute");

        // Start time is checked before end time, so startHour 24 with endMinute 60 gets only the
        // start-time rejection. The end need not follow the start, so 22:00 to 07:00 passes.
        boolean isStartHour = isValidHour(startHour);
        boolean isStartMin = isValidMinute(startMinute);
        if (!isStartHour || !isStartMin) {
            call.reject("开始时间数值错误");
            return;
        }
        boolean isEndHour = isValidHour(endHour);
        boolean isEndMin = isValidMinute(endMinute);
        if (!isEndHour || !isEndMin) {
            call.reject("结束时间数值错误");
            return;
        }
        JPushInterface.setSilenceTime(getActivity(), startHour, startMinute, endHour, endMinute);
        call.resolve();


    }

    /**
     * Null counts as invalid, so an absent field fails the same way as 24 or -1.
     */
    private boolean isValidHour(Integer hour) {
        if (hour == null) {
            return false;
        } else {
            return hour >= 0 && hour <= 23;
        }
    }

    private boolean isValidMinute(Integer minute) {
        if (minute == null) {
            return false;
        } else {
            return minute >= 0 && minute <= 59;
        }
    }

    /*自定义样式*/
    void setCustomPushNotificationBuilder(PluginCall call) {
    }

    /*设置标签*/
    @Keep
    @PluginMethod
    public void setTags(PluginCall call) {
        // Builds the tag set the same way as addTags and deleteTags, so duplicates collapse before
        // the SDK sees them.
        Set<String> tags = new HashSet<>();
        int sequence;
        try {
            JSObject params = call.getObject("params");
            sequence = params.getInt("sequence");
            JSONArray jsonArray = params.getJSONArray("tags");
            for (int i = 0; i < jsonArray.length(); i++) {
                tags.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject("Parameters error.");
            return;
        }

        //设置tag
        JPushInterface.setTags(getContext(), sequence, tags);
        JPushInstance.cache.put(sequence, call);
    }

    /*停止推送*/
    @Keep
    @PluginMethod
    public void stopPush(PluginCall call) {
        //停止推送
        JPushInterface.stopPush(getContext());
        call.resolve();

    }
}
