/*
 * Singleton that registers a media-store observer between start and stop. On each change it
 * queries the image with the highest id. If that image was added after start, has a screenshot
 * word in its path and differs from the last reported path, every listener gets an event. The
 * observer is bound to a main-looper Handler, so the query and the listener calls run on the main
 * thread. init must run before start, since both start and the query use the context it stores.
 */
package cc.dormerex.lib_app.screenshot;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the media store while started: each new image whose path names it a screenshot is handed
 * to the listeners, on the main thread, once.
 */
public class ScreenShotManager {
    private static final ScreenShotManager INSTANCE = new ScreenShotManager();
    /**
     * Path words that the system and the vendors' screenshot folders and file names use.
     */
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screencap", "截屏"};

    /**
     * Copy-on-write, so listeners added or cleared while an event is being sent do not disturb
     * that loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private ContentObserver observer;
    /**
     * Wall-clock ms at start, compared in seconds against DATE_ADDED.
     */
    private long startedAt;
    /**
     * Path of the last reported image, kept across stop and start.
     */
    private String lastPath;

    public interface Listener {
        void onScreenShot(ScreenShotEvent event);
    }

    public static class ScreenShotEvent {
        private final String path;

        ScreenShotEvent(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    public static ScreenShotManager getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        // The application context, so the singleton does not keep the Activity alive.
        context = activity.getApplicationContext();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Only images added from now on count.
     */
    public void start() {
        // A second start while already watching keeps the first observer and its start time.
        if (observer != null) {
            return;
        }
        startedAt = System.currentTimeMillis();
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkNewestImage();
            }
        };
        // true also reports changes to URIs below the images collection, such as a single new
        // image.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    /**
     * Stops watching and drops the listeners; the next start takes the listeners added after it.
     */
    public void stop() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        // Listeners are cleared even if start never ran.
        listeners.clear();
    }

    /**
     * The newest image is the one with the highest id.
     */
    private void checkNewestImage() {
        // DATA is the file path column; getString(0) and getLong(1) below follow this order.
        String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED};
        String path;
        // try-with-resources closes the cursor before any listener runs.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.ImageColumns._ID + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            // An image with no path, or one added in an earlier second than start, is skipped.
            // With startedAt at 5500 ms, the bound is 5 s, so an image added at 5 s still counts.
            path = cursor.getString(0);
            // DATE_ADDED is in seconds.
            if (path == null || cursor.getLong(1) < startedAt / 1000) {
                return;
            }
        }
        // The store reports one image several times (insert, then its updates).
        if (path.equals(lastPath) || !isScreenShot(path)) {
            return;
        }
        // Set only for reported images, so a change to another image does not break the duplicate
        // check.
        lastPath = path;
        ScreenShotEvent event = new ScreenShotEvent(path);
        for (Listener listener : listeners) {
            listener.onScreenShot(event);
        }
    }

    private static boolean isScreenShot(String path) {
        // Lower-casing with the root locale lets "Screenshots" match, whatever the device
        // language.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
