/*
 * run maps a script word to a simulated system event and returns false for a word it does not
 * know. The events reach the app through Robolectric's shadows of the services a phone would use:
 * input manager, media store, download manager, location manager, display and instrumentation. It
 * also uses reflection on private members of InputManagerGlobal and the web bridge.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Display;
import android.view.InputDevice;
import android.view.View;
import android.view.WindowManagerGlobal;

import cc.dormerex.lib_webview.BridgeActivity;
import cc.dormerex.lib_webview.Plugin;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The system's part for the app plugins and location:
 * `hid add|change <id> <name>`, `hid remove <id>` (an input device plugged, renamed, unplugged);
 * `screenshot [folder/]<name.png>` (the user takes a screenshot: the file and its media-store row
 * appear, in Pictures/Screenshots unless a folder such as DCIM/Camera is given);
 * `download <id> <bytes> <total>`, `download <id> done` (the DownloadManager advances, finishes;
 * garbage is collected meanwhile);
 * `location <lat> <lng>`, `location off|on` (the device's position, also as AMap's fix; the
 * location switch);
 * `keyboard <dp>` (the soft keyboard covers that much of the windows; 0 closes it);
 * `app background|foreground` (the user leaves the app and comes back); `deviceid <hex>` (the
 * system's ANDROID_ID).
 */
public class AppsHost implements Host.Commands {
    @Override
    public boolean run(Host host, String word, String rest) throws Exception {
        // Splits into at most three parts, so a device name with spaces stays whole: "add 5 USB
        // Keyboard" gives add, 5 and "USB Keyboard".
        String[] args = rest.split("\\s+", 3);
        switch (word) {
            case "hid":
                hid(args);
                return true;
            case "screenshot":
                screenshot(host, rest);
                return true;
            case "download":
                // Example: "7 512 2048" reports 512 of 2048 bytes for download 7, and "7 done"
                // finishes it.
                download(host, Long.parseLong(args[0]), args);
                return true;
            case "location":
                location(host, args);
                return true;
            case "app":
                // The user leaves the app (another app or the home screen in front) and comes back.
                if (rest.equals("background")) {
                    ShadowInstrumentation.getInstrumentation().callActivityOnPause(host.front());
                } else {
                    ShadowInstrumentation.getInstrumentation().callActivityOnResume(host.front());
                }
                return true;
            case "deviceid":
                // The whole rest of the line, unsplit, becomes the ID.
                Settings.Secure.putString(host.app().getContentResolver(), Settings.Secure.ANDROID_ID, rest);
                return true;
            case "keyboard":
                keyboard(Float.parseFloat(rest));
                return true;
            default:
                return false;
        }
    }

    private void hid(String[] args) {
        int id = Integer.parseInt(args[1]);
        InputManager inputManager = (InputManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.INPUT_SERVICE);
        int message;
        if (args[0].equals("remove")) {
            shadowOf(inputManager).removeInputDevice(id);
            message = 2;
        } else {
            // Removing first means that both an add of a known id and a change replace the device,
            // instead of adding a second device with that id.
            shadowOf(inputManager).removeInputDevice(id);
            // Built as an external alphabetic keyboard with descriptor "hid-" plus the id. The
            // name is the third part of the line.
            shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(id).setName(args[2])
                    .setDescriptor("hid-" + id).setSources(InputDevice.SOURCE_KEYBOARD)
                    .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).setExternal(true).build());
            // Any subcommand other than remove or add is sent as a change.
            message = args[0].equals("add") ? 1 : 3;
        }
        // The input service tells each registered listener (InputDeviceListenerDelegate's
        // MSG_DEVICE_ADDED 1, REMOVED 2, CHANGED 3).
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, message), ClassParameter.from(int.class, id));
    }

    /**
     * As the system's screenshot does: a media-store row in Pictures/Screenshots (or the folder
     * given, such as DCIM/Camera for a photo), its PNG at the row's path, then the store's change
     * notice (the store is Robolectric's FakeMediaProvider).
     */
    private void screenshot(Host host, String path) throws Exception {
        int slash = path.lastIndexOf('/');
        ContentResolver resolver = host.app().getContentResolver();
        ContentValues values = new ContentValues();
        // No slash makes lastIndexOf give -1, so the whole argument is the file name. "shot.png"
        // lands in Pictures/Screenshots, and "DCIM/Camera/a.png" lands in DCIM/Camera as a.png.
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, path.substring(slash + 1));
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH,
                slash < 0 ? Environment.DIRECTORY_PICTURES + "/Screenshots" : path.substring(0, slash));
        // The row is inserted first because the file's path is whatever the provider puts in its
        // DATA column, which is read back below.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A plain 64 × 32 fill is enough to make a valid PNG at that path.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 110, 200));
        File file;
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            file = new File(cursor.getString(0));
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Notified last, so an observer reacting to the change finds the file already written.
        resolver.notifyChange(uri, null);
        Page.print("screenshot: " + file);
    }

    private void download(Host host, long id, String[] args) {
        DownloadManager manager = (DownloadManager) host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        // An id the app never enqueued is reported through Page.print and changes nothing.
        if (request == null) {
            Page.print("download: no download " + id);
            return;
        }
        System.gc(); // time passes between the download's steps, and the runtime collects garbage as a phone's does
        if (args[1].equals("done")) {
            // Finishing sets the bytes received to the total that earlier progress lines gave. It
            // then marks the download successful and sends the completion broadcast, with the id,
            // to the app's own package.
            shadowOf(request).setBytesSoFar(shadowOf(request).getTotalSize());
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(host.app().getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        } else {
            // A progress line leaves the download running. The size and byte count are taken as
            // given, without checks.
            shadowOf(request).setTotalSize(Long.parseLong(args[2]));
            shadowOf(request).setBytesSoFar(Long.parseLong(args[1]));
            shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        }
    }

    /**
     * The device's position reaches Android's LocationManager. AMap's engine reads no position
     * from it here: it asks AMap's servers (unreachable) and, about 20 s later, answers error 8
     * "LatLng is error#0802". So the line also plays that engine's fix: the position, as an
     * AMapLocation, goes to the listeners that the Location plugin's AMapLocator has on the client.
     */
    private void location(Host host, String[] args) {
        LocationManager manager = (LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE);
        if (args[0].equals("off") || args[0].equals("on")) {
            // Only the switch changes; no position is sent.
            shadowOf(manager).setLocationEnabled(args[0].equals("on"));
            return;
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(args[0]));
        location.setLongitude(Double.parseDouble(args[1]));
        // A 5 m accuracy and the current wall and elapsed clocks make the fix look fresh to code
        // that checks its age.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        // Only a bridge screen in front gets the AMap fix. Any other screen gets just the
        // LocationManager update.
        if (host.front() instanceof BridgeActivity) {
            Map<String, Plugin> plugins = ReflectionHelpers.getField(((BridgeActivity) host.front()).getBridge(), "plugins");
            // A missing plugin or locator, or a null listener field, is skipped rather than
            // failing the line.
            Object locator = plugins.containsKey("Location") ? ReflectionHelpers.getField(plugins.get("Location"), "locator") : null;
            for (String name : new String[]{"singleLocationListener", "continuousLocationListener"}) {
                AMapLocationListener listener = locator == null ? null : ReflectionHelpers.getField(locator, name);
                if (listener != null) {
                    // Each listener gets its own AMapLocation, built from the same Android
                    // location.
                    listener.onLocationChanged(new AMapLocation(location));
                }
            }
        }
    }

    /**
     * The keyboard takes its height off the bottom of the display's visible area, which is what
     * Robolectric answers for a window's visible frame; then the windows lay out again. (The page's
     * field keeps no focus here: Robolectric's web view has no engine to take it.)
     */
    private void keyboard(float dp) {
        Display display = ShadowDisplay.getDefaultDisplay();
        Point full = new Point();
        display.getRealSize(full);
        // Example: with a real height of 1920 px at density 2, "keyboard 300" leaves 1320 px
        // visible. 0 restores the full height.
        shadowOf(display).setHeight(full.y - Math.round(dp * RuntimeEnvironment.getApplication()
                .getResources().getDisplayMetrics().density));
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Dispatching global layout on every window root lets listeners that watch for the
            // keyboard measure again.
            root.getViewTreeObserver().dispatchOnGlobalLayout();
        }
    }
}
