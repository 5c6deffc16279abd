/*
 * Starts the app-wide helpers once per process, in order: audio, weighing, a lifecycle hook that
 * defers push and one-tap sign-in, file sharing and WeChat, then the download service and the
 * device-id source. Every helper starts at once except the push and sign-in SDKs, which wait for
 * an activity created after privacy consent is stored. The jiGuangStarted flag ensures they start
 * at most once. buildUserAgent is a static helper that uses no state of this class.
 */
package cc.dormerex.producermanage.global;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import cc.dormerex.lib_app.app.DeviceIdProvider;
import cc.dormerex.lib_audio.AudioEngine;
import cc.dormerex.lib_jg.JiGuangHelper;
import cc.dormerex.lib_utils.download.DownloadServiceClient;
import cc.dormerex.lib_wechat.WxApiHelper;
import cc.dormerex.lib_weight.WeightHelper;
import cc.dormerex.producermanage.R;

import app.update.PreferenceStore;
import app.verify.VerifyParams;

import file.FileHelper;

/**
 * The application: starts the helpers that the screens and plugins expect to be ready.
 */
public class App extends Application {
    /** Push and one-tap sign-in were started in this process. */
    private boolean jiGuangStarted;

    /**
     * "ProducerManage/&lt;versionName&gt; (Android &lt;release&gt;; &lt;model&gt;)", sent by the
     * native API client.
     */
    public static String buildUserAgent(Application application) {
        // Stays empty if the package lookup fails. For example, versionName "2.1.0" on release
        // "13" with model "M1" gives "ProducerManage/2.1.0 (Android 13; M1)".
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
        // Everything below runs once per process, before any activity is created.
        super.onCreate();

        // Voice: the speech engines are ready only once the audio set-up is given
        AudioEngine.setConfig(this, new AudioEngine.AudioConfig(new AudioEngine.AudioConfig.ConfigBuilder()));

        // Weighing: DeviceRecorder keeps the last scale in this application's preferences
        WeightHelper.setApplication(this);

        // Push and one-tap sign-in: their SDKs read the device, so they start with the first
        // screen that opens once the privacy consent is stored (SplashActivity stores it).
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Checked at every activity creation until it passes, so the first activity
                // created after consent starts the SDKs; activities created before consent leave
                // the flag false. Lifecycle callbacks arrive on the main thread, where the flag is
                // both read and set.
                if (!jiGuangStarted && PreferenceStore.getPrivacyProducer(App.this)) {
                    jiGuangStarted = true;
                    JiGuangHelper.initJPush(App.this);
                    JiGuangHelper.initJVerify(App.this, new VerifyParams(getString(R.string.app_name)));
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // Sharing and WeChat: the folder that shared files are written to, and the WeChat API
        FileHelper.init(this);
        WxApiHelper.getInstance().init(this, getString(R.string.wechat_app_id));

        // App plugins: the Download plugin's service, and the device id that the App plugin reports
        // (the system's ANDROID_ID).
        DownloadServiceClient.getInstance().bind(this);
        // Only the source is installed here; fetchDeviceId itself reads ANDROID_ID afresh on each
        // call and keeps nothing.
        DeviceIdProvider.setSource(new DeviceIdProvider.DeviceIdSource() {
            @Override
            protected String fetchDeviceId() {
                return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        });
    }
}
