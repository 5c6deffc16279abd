package cn.jpush.android.api;

import java.io.Serializable;

/**
 * Stand-in for a JPush notification as the app's receiver gets it (pushed or local).
 */
public class NotificationMessage implements Serializable {
    public String msgId;
    public int notificationId;
    public String notificationTitle;
    public String notificationContent;
    /** JSON object text. */
    public String notificationExtras;
}
