package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush notification style: registered under a builder id with
 * JPushInterface.setPushNotificationBuilder. developerArg0 is the app's own tag for it.
 */
public class BasicPushNotificationBuilder {
    public String developerArg0;

    public BasicPushNotificationBuilder(Context context) {
    }
}
