package cc.dormerex.producermanage.global;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import cc.dormerex.lib_app.app.DeviceIdProvider;
import cc.dormerex.lib_utils.download.DownloadServiceClient;

/**
 * The application: starts the helpers that the screens and plugins expect to be ready.
 */
public class App extends Application {

    /**
     * "ProducerManage/&lt;versionName&gt; (Android &lt;release&gt;; &lt;model&gt;)", sent by the
     * native API client.
     */
    public static String buildUserAgent(Application application) {
        String versionName = "";
        try {
            versionName = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
        }
        return "ProducerManage/" + versionName + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // App plugins: the Download plugin's service, and the device id that the App plugin reports
        // (the system's ANDROID_ID).
        DownloadServiceClient.getInstance().bind(this);
        DeviceIdProvider.setSource(new DeviceIdProvider.DeviceIdSource() {
            @Override
            protected String fetchDeviceId() {
                return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        });
    }
}
