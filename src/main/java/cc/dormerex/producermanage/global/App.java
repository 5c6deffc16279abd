package cc.dormerex.producermanage.global;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import cc.dormerex.lib_weight.WeightHelper;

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

        // Weighing: DeviceRecorder keeps the last scale in this application's preferences
        WeightHelper.setApplication(this);
    }
}
