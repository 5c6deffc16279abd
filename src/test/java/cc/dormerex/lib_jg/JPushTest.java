/*
 * Drives the push plugin the way the page does: each test starts a fresh Host and sends plugin
 * calls through host.call, reading the reply's success flag, data or error message. host.run
 * advances app time, and the lines it returns carry events, notices and replies. An event reaches
 * those lines only after host.listen has named it, so listening must come before the action that
 * fires it. Posted notifications are read from the app's NotificationManager, so local and pushed
 * notifications are checked as the system holds them.
 */
package cc.dormerex.lib_jg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import start.Host;

/**
 * Push (J37) as the page calls it: JPushCapPlugin over the push stand-in, answers and
 * notifications through the app's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class JPushTest {
    /**
     * Replaced before every test by start(), so no registration, tags or notifications carry over
     * from one test to the next.
     */
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start();
    }

    /**
     * Fails the test unless the reply's success is true, putting the method and the whole reply in
     * the failure message, and returns only the data object.
     */
    private JSONObject ok(String method, String options) throws Exception {
        JSONObject reply = host.call("JPush", method, options);
        assertTrue(method + " " + reply, reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /**
     * The mirror of ok: requires success to be false and returns error.message, the text the page
     * would receive.
     */
    private String error(String method, String options) throws Exception {
        JSONObject reply = host.call("JPush", method, options);
        assertFalse(method + " " + reply, reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * Matches a substring of any single line, so a JSON fragment or an event heading is found
     * without knowing what else was printed with it.
     */
    private static boolean printed(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    /**
     * Reads the active set on each call, so a call made after a removal sees the shorter array.
     */
    private StatusBarNotification[] shown() {
        return ((NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    @Test
    public void initRegistersTheDeviceAndTellsThePage() throws Exception {
        // Listening must come before init, because the registration event fires during the wait
        // that follows and would otherwise not be printed.
        host.listen("JPush", "receiveRegistrationIdInAndroidCallback");

        ok("init", "{}");
        // The 300 ms of app time lets the registration finish, and the lines printed meanwhile
        // hold the event.
        List<String> events = host.run("wait 300");

        String id = ok("getRegistrationID", "{}").getString("value");
        assertFalse(id.isEmpty());
        // The event's payload must carry the same id that getRegistrationID returns afterwards.
        assertTrue(events.toString(), printed(events, "{\"registrationId\":\"" + id + "\"}"));
        assertTrue(ok("getConnectionState", "{}").getBoolean("isConnected"));
    }

    @Test
    public void tagAndAliasOperationsAreAnsweredWithTheirSequence() throws Exception {
        // the server refuses an empty alias: the answer rejects the call kept under its sequence
        assertEquals("errorCode: 2", error("setAlias", "{\"params\":{\"sequence\":1,\"alias\":\"\"}}"));

        // Each answer echoes the sequence it was called with, here 2, alongside the value now
        // held.
        JSONObject alias = ok("setAlias", "{\"params\":{\"sequence\":2,\"alias\":\"farm-7\"}}");
        assertEquals(2, alias.getInt("sequence"));
        assertEquals("farm-7", alias.getString("alias"));
        assertEquals("farm-7", ok("getAlias", "{\"params\":{\"sequence\":3}}").getString("alias"));

        // The duplicate "east" is dropped, so the answer holds a set of two tags.
        JSONObject tags = ok("setTags", "{\"params\":{\"sequence\":4,\"tags\":[\"east\",\"milk\",\"east\"]}}");
        assertEquals(4, tags.getInt("sequence"));
        assertEquals("[\"east\",\"milk\"]", tags.getJSONArray("tags").toString());
        // The answer lists the whole tag set in sorted order: adding "eggs" to east and milk gives
        // east, eggs, milk, not eggs at the end.
        assertEquals("[\"east\",\"eggs\",\"milk\"]",
                ok("addTags", "{\"params\":{\"sequence\":5,\"tags\":[\"eggs\"]}}").getJSONArray("tags").toString());
        assertEquals("[\"eggs\"]",
                ok("deleteTags", "{\"params\":{\"sequence\":6,\"tags\":[\"east\",\"milk\"]}}").getJSONArray("tags").toString());
        // After the deletion only "eggs" remains, so it is the tag reported as bound.
        JSONObject bind = ok("checkTagBindState", "{\"params\":{\"sequence\":7,\"tag\":\"eggs\"}}");
        assertTrue(bind.getBoolean("isBind"));
        assertEquals("[]", ok("cleanTags", "{\"params\":{\"sequence\":8}}").getJSONArray("tags").toString());

        assertEquals("13800000000",
                ok("setMobileNumber", "{\"params\":{\"sequence\":9,\"mobileNumber\":\"13800000000\"}}").getString("mobileNumber"));
    }

    @Test
    public void localNotificationIsPostedAtItsTimeAndRemoved() throws Exception {
        // A broadcastTime of 1000 lies inside the following 1200 ms wait, so nothing is shown
        // before the wait and one notification is shown after it.
        ok("addLocalNotification", "{\"builderId\":1,\"title\":\"Feed\",\"content\":\"Barn 2\","
                + "\"notificationID\":7,\"broadcastTime\":1000,\"extrasStr\":\"{\\\"barn\\\":2}\"}");
        assertEquals(0, shown().length);
        host.run("wait 1200");
        assertEquals(1, shown().length);
        // The page's notificationID becomes the system notification's id, which is what lets
        // removeLocalNotification take it down by 7.
        assertEquals(7, shown()[0].getId());
        assertEquals("Feed", shown()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        ok("removeLocalNotification", "{\"notificationID\":7}");
        assertEquals(0, shown().length);

        // removed before its time: never posted
        ok("addLocalNotification", "{\"builderId\":1,\"title\":\"Later\",\"notificationID\":8,\"broadcastTime\":1000}");
        // Removing the notification before its time also cancels the pending post, so the wait
        // that follows shows nothing.
        ok("removeLocalNotification", "{\"notificationID\":8}");
        host.run("wait 1200");
        assertEquals(0, shown().length);
    }

    @Test
    public void pushedNotificationReachesThePageAndOpens() throws Exception {
        host.listen("JPush", "receiveNotificationInAndroidCallback");
        host.listen("JPush", "openNotificationInAndroidCallback");

        // The pushed title, content and extras reach the page unchanged and in that order inside
        // the event's payload.
        List<String> arrived = host.run("push notify {\"title\":\"Order\",\"content\":\"3 crates\",\"extras\":{\"order\":12}}");
        assertTrue(arrived.toString(), printed(arrived, "<- event JPush.receiveNotificationInAndroidCallback"));
        assertTrue(arrived.toString(), printed(arrived, "\"title\":\"Order\",\"content\":\"3 crates\",\"extras\":{\"order\":12}"));

        List<String> opened = host.run("push open");
        assertTrue(opened.toString(), printed(opened, "<- event JPush.openNotificationInAndroidCallback"));
        // Opening the notification also removes it from the active notifications.
        assertEquals(0, shown().length);

        // a stopped push gets nothing until it is resumed
        ok("stopPush", "{}");
        // isStopped reports the stop just made; a push then prints that it was not shown, and
        // after resumePush a push is shown again.
        assertTrue(ok("isPushStopped", "{}").getBoolean("isStopped"));
        assertTrue(printed(host.run("push notify {\"title\":\"Lost\"}"), "push: not shown"));
        ok("resumePush", "{}");
        assertTrue(printed(host.run("push notify {\"title\":\"Again\"}"), "push: shown"));
    }

    @Test
    public void silenceTimeTakesValidHoursAndMinutesOnly() throws Exception {
        // A start later than the end is accepted, so a window across midnight such as 22:30 to
        // 7:00 is valid; the next call shows that 0:00 and 23:59 are inclusive bounds.
        ok("setSilenceTime", "{\"startHour\":22,\"startMinute\":30,\"endHour\":7,\"endMinute\":0}");
        ok("setSilenceTime", "{\"startHour\":0,\"startMinute\":0,\"endHour\":23,\"endMinute\":59}");
        // The message says the start time is invalid; 24 and -1 both fall outside hours 0 to 23.
        assertEquals("开始时间数值错误", error("setSilenceTime", "{\"startHour\":24,\"startMinute\":0,\"endHour\":7,\"endMinute\":0}"));
        assertEquals("开始时间数值错误", error("setSilenceTime", "{\"startHour\":-1,\"startMinute\":0,\"endHour\":7,\"endMinute\":0}"));
        // A missing startMinute is treated like an out-of-range one and is reported against the
        // start.
        assertEquals("开始时间数值错误", error("setSilenceTime", "{\"startHour\":22,\"endHour\":7,\"endMinute\":0}"));
        // Minutes run from 0 to 59, so an endMinute of 60 is reported against the end.
        assertEquals("结束时间数值错误", error("setSilenceTime", "{\"startHour\":22,\"startMinute\":0,\"endHour\":7,\"endMinute\":60}"));
        // both wrong: the start is reported
        assertEquals("开始时间数值错误", error("setSilenceTime", "{\"startHour\":22,\"startMinute\":60,\"endHour\":25,\"endMinute\":0}"));
    }

    @Test
    public void missingParamsAreRejected() throws Exception {
        // A tag or alias call without a sequence is refused with the generic parameters message,
        // even though its value is present.
        assertEquals("Parameters error.", error("setTags", "{\"params\":{\"tags\":[\"east\"]}}"));
        assertEquals("Parameters error.", error("setAlias", "{\"params\":{\"alias\":\"farm-7\"}}"));
        assertTrue(error("deleteAlias", "{}").contains("NullPointerException"));
        // When a required field of addLocalNotification is absent, the error names it: builderId
        // first, then notificationID, then broadcastTime.
        assertEquals("error builderId", error("addLocalNotification", "{\"notificationID\":1,\"broadcastTime\":0}"));
        assertEquals("error notificationID", error("addLocalNotification", "{\"builderId\":1,\"broadcastTime\":0}"));
        assertEquals("error broadcastTime", error("addLocalNotification", "{\"builderId\":1,\"notificationID\":1}"));
        // A malformed extrasStr is reported even though notificationID and broadcastTime are also
        // absent, so the extras are parsed before those two fields are checked.
        assertEquals("error extrasStr", error("addLocalNotification", "{\"builderId\":1,\"extrasStr\":\"{oops\"}"));
        assertEquals("error notificationID", error("removeLocalNotification", "{}"));
        // The id key here is spelled notificationId, and -1 is refused as an id.
        assertEquals("error id", error("clearNotificationById", "{\"notificationId\":-1}"));
        // A missing badgeNumb is refused, while a value of 3 is accepted.
        assertEquals("error badgeNumb", error("setBadgeNumber", "{}"));
        ok("setBadgeNumber", "{\"badgeNumb\":3}");
        // Hours alone are refused: setPushTime needs a dayArray, and with days 1 to 3 the same
        // hours are accepted.
        assertEquals("error reading days json", error("setPushTime", "{\"startHour\":8,\"endHour\":20}"));
        ok("setPushTime", "{\"dayArray\":[1,2,3],\"startHour\":8,\"endHour\":20}");
    }
}
