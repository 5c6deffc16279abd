/*
 * Tests the Download and ScreenShot plugins through the host. A download started through the
 * plugin is driven by the `download` script line, and the page hears its progress and completion
 * only when a listener was registered before it started. stopDownload removes the request from
 * DownloadManager. Screen captures reach the page as a base64 JPEG event once the photo permission
 * is allowed, only for paths taken as screenshots, and no longer after stop.
 */
package cc.dormerex.lib_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import start.Host;

// The start command's graphics (NATIVE: real image files). No "screenshot" in the class or test names:
// Robolectric names its temporary folders after them, and the watcher takes any path with that word
// for a screenshot.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadCaptureTest {
    /**
     * notificationVisibility 2 is DownloadManager's VISIBILITY_HIDDEN, and the first test checks
     * that this value reaches the request.
     */
    private static final String FILE = "{\"url\":\"http://127.0.0.1:9/files/price-list.pdf\",\"fileName\":\"price-list.pdf\",\"notificationVisibility\":2}";

    /**
     * Starts the download, checks that the call succeeded and returns the id the plugin reports.
     */
    private static long download(Host host) throws Exception {
        JSONObject reply = host.call("Download", "download", FILE);
        assertTrue(String.valueOf(reply), reply.getBoolean("success"));
        return reply.getJSONObject("data").getLong("id");
    }

    @Test
    public void downloadAdvancesCompletesAndStops() throws Exception {
        Host host = Host.start();
        host.listen("Download", "downloadProgress");
        host.listen("Download", "downloadComplete");
        long id = download(host);
        DownloadManager manager = (DownloadManager) host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, shadowOf(shadowOf(manager).getRequest(id)).getNotificationVisibility());

        // 50 of 200 bytes gives a fraction of 0.25.
        assertTrue(host.run("download " + id + " 50 200")
                .contains("<- event Download.downloadProgress {\"fraction\":0.25,\"id\":" + id + "}"));
        JSONObject status = host.call("Download", "queryStatus", "{\"id\":" + id + "}").getJSONObject("data");
        assertEquals(DownloadManager.STATUS_RUNNING, status.getInt("status"));
        assertEquals(50, status.getLong("bytesDownloadedSoFar"));

        // The URL is a content URI for the download; JSONObject writes its slashes escaped as
        // "\/".
        assertTrue(host.run("download " + id + " done").contains("<- event Download.downloadComplete {\"id\":"
                + id + ",\"url\":\"content:\\/\\/downloads\\/all_downloads\\/" + id + "\"}"));
        assertTrue(host.call("Download", "stopDownload", "{\"id\":" + id + "}").getBoolean("success"));
        // A stopped download has no request left in the manager.
        assertNull(shadowOf(manager).getRequest(id));
    }

    @Test
    public void progressOnlyForADownloadStartedWithAListener() throws Exception {
        Host host = Host.start();
        long id = download(host);
        // The listener is added after the download began, so neither progress nor completion is
        // reported for it.
        host.listen("Download", "downloadProgress");
        List<String> lines = host.run("download " + id + " 50 200");
        lines.addAll(host.run("download " + id + " done"));
        assertFalse(lines.toString(), lines.toString().contains("<- event"));
    }

    @Test
    public void capturesReachThePageUntilStopped() throws Exception {
        Host host = Host.start();
        host.listen("ScreenShot", "screenShotChange");
        host.run("call ScreenShot.start {}");
        // The listen call took number #1, so the start call answers as #2 once the permission is
        // allowed.
        assertTrue(host.run("allow").contains("<- ScreenShot.start #2 ok {}"));
        List<String> shot = host.run("screenshot Screenshot_20240501_101500.png");
        // The third printed line is the event; cutting its prefix leaves the JSON.
        JSONObject image = new JSONObject(shot.get(2).replaceFirst("^<- event ScreenShot.screenShotChange ", ""));
        assertTrue(image.getString("value").startsWith("data:image/jpg;base64,"));
        // 22 is the length of "data:image/jpg;base64,", so only the encoded bytes remain.
        byte[] jpeg = Base64.decode(image.getString("value").substring(22), Base64.DEFAULT);
        // A JPEG begins with the bytes 0xFF 0xD8.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
        assertEquals(64, image.getInt("width"));
        assertEquals(32, image.getInt("height"));

        // A camera photo path is not taken as a screenshot, so only two lines print and no event
        // follows.
        List<String> photo = host.run("screenshot DCIM/Camera/IMG_20240501_101600.png");
        assertEquals(photo.toString(), 2, photo.size());
        assertTrue(host.call("ScreenShot", "stop", "{}").getBoolean("success"));
        // After stop, a screenshot path prints no event either.
        assertEquals(2, host.run("screenshot Screenshot_20240501_101700.png").size());
    }

    @Test
    public void capturesNeedThePhotoPermission() throws Exception {
        Host host = Host.start();
        host.run("call ScreenShot.start {}");
        // With no listen call before it, the start call is #1, and denying gives the plugin's
        // missing-permission error.
        assertTrue(host.run("deny").contains("<- ScreenShot.start #1 error {\"message\":\"缺少读取相册图片权限\"}"));
    }
}
