package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import java.io.Serializable;

/**
 * Stand-in for the JPush receiver base class. The push stand-in (JPushInterface, PushServer)
 * broadcasts each event to the app's subclass, declared in the manifest for ACTION; onReceive
 * hands it to the callback of its kind. The callbacks do nothing unless the app overrides them.
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_MESSAGE = "message";
    public static final String KIND_REGISTER = "register";
    public static final String KIND_TAGS = "tags";
    public static final String KIND_CHECK_TAG = "checkTag";
    public static final String KIND_ALIAS = "alias";
    public static final String KIND_MOBILE_NUMBER = "mobileNumber";
    public static final String KIND_ARRIVED = "arrived";
    public static final String KIND_OPENED = "opened";

    /** The broadcast of one event to the app's receiver. */
    public static Intent intent(Context context, String kind, Serializable message) {
        return new Intent(ACTION).setPackage(context.getPackageName())
                .putExtra(EXTRA_KIND, kind).putExtra(EXTRA_MESSAGE, message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
        switch (String.valueOf(intent.getStringExtra(EXTRA_KIND))) {
            case KIND_REGISTER:
                onRegister(context, (String) message);
                break;
            case KIND_TAGS:
                onTagOperatorResult(context, (JPushMessage) message);
                break;
            case KIND_CHECK_TAG:
                onCheckTagOperatorResult(context, (JPushMessage) message);
                break;
            case KIND_ALIAS:
                onAliasOperatorResult(context, (JPushMessage) message);
                break;
            case KIND_MOBILE_NUMBER:
                onMobileNumberOperatorResult(context, (JPushMessage) message);
                break;
            case KIND_ARRIVED:
                onNotifyMessageArrived(context, (NotificationMessage) message);
                break;
            case KIND_OPENED:
                onNotifyMessageOpened(context, (NotificationMessage) message);
                break;
            // Kinds with no case end up here and are dropped. This stub passes on only these seven
            // events, while the JPush receiver also has callbacks such as onMessage for custom
            // messages and onConnected.
            default:
                break;
        }
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage message) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
