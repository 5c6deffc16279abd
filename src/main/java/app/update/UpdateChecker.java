/*
 * Checks a server endpoint for a newer Android build and prompts the user to download it.
 * checkUpdate subscribes to an Observable that runs requestUpdateInfo on an IO thread. The parsed
 * UpdateInfo reaches handleUpdateResult on the main thread, which compares it with DeviceInfo,
 * raises the level to FORCED where needed and consults the ignored-version preference.
 * showUpdateDialog then offers download, exit or ignore depending on the level, all using the
 * constructor's Activity.
 */
package app.update;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import api.ApiClient;
import app.res.Icons;
import app.util.Prefs;
import cc.dormerex.lib_app.app.DeviceInfo;
import com.azhon.appupdate.listener.OnDownloadListener;
import com.azhon.appupdate.manager.DownloadManager;
import com.github.zafarkhaja.semver.Version;
import ui.ToastUtils;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

public class UpdateChecker {
    private final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public static class UpdateInfo {
        public String changeLog;
        public String downloadUrl;
        public String versionName;
        public long versionCode;
        /**
         * Null until parsed from the response; handleUpdateResult may overwrite it with FORCED.
         */
        public UpdateLevel level;

        public UpdateInfo() {
        }

        public UpdateInfo(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }
    }

    // Update levels as delivered by the server
    public enum UpdateLevel {
        NORMAL,     // 普通升级
        SUGGESTED,  // 重要更新
        FORCED;     // 重大更新

        /**
         * Maps the server's integer: 2 is FORCED, 1 is SUGGESTED, and 0, negatives or any other
         * value fall back to NORMAL.
         */
        public static UpdateLevel fromLevel(int level) {
            switch (level) {
                case 2:
                    return FORCED;
                case 1:
                    return SUGGESTED;
                case 0:
                default:
                    return NORMAL;
            }
        }
    }

    // Extracts the APK file name from the URL
    private String extractFileName(String url) {
        // Extract the file name from the URL
        String[] parts = url.split("/");

        // Check if the file name ends with .apk
        if (parts.length > 0 && parts[parts.length - 1].endsWith(".apk")) {
            // A URL ending in /app-2.1.apk gives app-2.1.apk; a trailing query such as app.apk?x=1
            // fails the suffix test and gets the timestamp name.
            return parts[parts.length - 1];
        }

        // If the URL doesn't contain a valid file name, use a generic one
        return System.currentTimeMillis() + ".apk";
    }

    /**
     * Observable.create defers the work, so each subscription in checkUpdate sends its own HTTP
     * request.
     */
    private Observable createCheckObservable() {
        return Observable.create(this::requestUpdateInfo);
    }

    /**
     * Compares integer version codes, not names. A missing local code becomes -1, and a server
     * code of 0 (left unset when the body was empty) also gives false; server 120 against local
     * 118 is newer.
     */
    private boolean isNewerVersion(UpdateInfo updateInfo) {
        String versionCode = new DeviceInfo(activity).getVersionCode();
        long currentVersion = TextUtils.isEmpty(versionCode) ? -1 : Long.parseLong(versionCode);
        return updateInfo.versionCode != 0 &&
                currentVersion != -1 &&
                updateInfo.versionCode > currentVersion;
    }

    private void showCheckingProgress(boolean notify, Disposable disposable) {
        if (notify) {
            ToastUtils.show(activity, "正在检查更新，请稍候……");
        }
    }

    /**
     * The major-version test uses the semantic version names, apart from the code comparison:
     * local 1.9.3 against server 2.0.0 becomes FORCED, yet the dialog still needs a higher version
     * code too.
     */
    private void handleUpdateResult(boolean isForced, boolean notify, UpdateInfo info) {
        // A higher major version always forces the update
        Version currentVersion = Version.parse(new DeviceInfo(activity).getVersionName());
        Version newVersion = Version.parse(info.versionName);

        if (isForced || newVersion.majorVersion() > currentVersion.majorVersion()) {
            info.level = UpdateLevel.FORCED;
        }

        Log.i("Updater", "isNeedUpdate: " + currentVersion + ", " + newVersion);

        if (isNewerVersion(info)) {
            // Written by ignoreVersion. With 105 stored, an automatic check stays silent for a
            // SUGGESTED code 105 but shows 106; NORMAL levels never show on automatic checks.
            long ignoreVersion = (Long) Prefs.get(activity, "PREFS_KEY_IGNORE_UNTIL", 0L);

            // Normal updates and ignored versions are skipped unless the check was manual or forced
            if (notify || isForced ||
                    info.level == UpdateLevel.FORCED ||
                    (info.level != UpdateLevel.NORMAL &&
                            ignoreVersion < info.versionCode)) {

                showUpdateDialog(info);
            }
        } else if (notify) {
            ToastUtils.show(activity, "当前版本已经是最新的了");
        }
    }

    /**
     * Network and parse failures arrive here; the stack trace is always printed, the toast only
     * for user-initiated checks.
     */
    private void handleCheckError(boolean notify, Throwable error) {
        error.printStackTrace();
        if (notify) {
            ToastUtils.show(activity, "检查更新出错");
        }
    }

    /**
     * Called by Observable.create per subscription; OkHttp runs the callbacks on its own thread.
     * An empty body leaves info at its defaults, so versionCode stays 0 and no update is offered.
     */
    private void requestUpdateInfo(ObservableEmitter emitter) {
        UpdateInfo info = new UpdateInfo();

        ApiClient.get("/api/producer/check-update", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                emitter.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();

                try {
                    if (!TextUtils.isEmpty(data)) {
                        // Parse update info
                        JSONObject json = new JSONObject(data);
                        // Expects data.Android with verCode, verName, log and url; a missing key
                        // throws JSONException, while level is optional.
                        JSONObject androidUpdate = json.getJSONObject("data").getJSONObject("Android");

                        info.versionCode = androidUpdate.getLong("verCode");
                        info.versionName = androidUpdate.getString("verName");
                        info.changeLog = androidUpdate.getString("log");
                        info.downloadUrl = androidUpdate.getString("url");

                        // Parse update level
                        if (androidUpdate.has("level")) {
                            info.level = UpdateLevel.fromLevel(androidUpdate.getInt("level"));
                        } else {
                            info.level = UpdateLevel.NORMAL;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    emitter.onError(new Exception("更新失败"));
                }
                emitter.onNext(info);
                emitter.onComplete();
            }
        });
    }

    /**
     * Saves the code so later automatic checks skip SUGGESTED dialogs for that code and any lower
     * one.
     */
    private void ignoreVersion(UpdateInfo info, DialogInterface dialog, int which) {
        Prefs.put(activity, "PREFS_KEY_IGNORE_UNTIL", info.versionCode);
    }

    /**
     * The only way to leave the non-cancelable FORCED dialog without downloading; it ends the
     * whole process.
     */
    private static void exitApp(DialogInterface dialog, int which) {
        System.exit(0);
    }

    private void startDownload(UpdateInfo info, DialogInterface dialog, int which) {
        downloadApk(info);
    }

    /**
     * The level picks the title and dismiss buttons: FORCED cannot be cancelled from outside and
     * offers exit, SUGGESTED adds ignore, NORMAL only cancels. Every level shares the changelog
     * and the download button.
     */
    private void showUpdateDialog(UpdateInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        switch (info.level) {
            case FORCED:
                // 重大更新 - 必须更新
                builder = builder.setTitle("检查到重大版本，请更新后继续使用: " + info.versionName)
                        .setNegativeButton("退出", UpdateChecker::exitApp)
                        .setCancelable(false); // 不允许点击外部取消
                break;

            case SUGGESTED:
                // 重要更新 - 建议更新
                builder = builder.setTitle("检查到重要版本，建议更新: " + info.versionName)
                        .setNegativeButton("下次再说", null)
                        .setNeutralButton("忽略此版本", (dialog, which) -> ignoreVersion(info, dialog, which));
                break;

            case NORMAL:
            default:
                // 普通更新 - 可忽略
                builder = builder.setTitle("检查到新版本: " + info.versionName)
                        .setNegativeButton("取消", null);
                break;
        }

        // 统一底部按钮
        builder.setMessage(info.changeLog)
                .setPositiveButton("下载并更新", (dialog, which) -> startDownload(info, dialog, which))
                .show();
    }

    /**
     * notify marks a user-initiated check that reports progress, errors and being up to date by
     * toast; isForce marks any version with a higher code as FORCED and shows it whatever its
     * level or ignored state.
     */
    public void checkUpdate(boolean notify, boolean isForce) {
        Log.i("Updater", "checkUpdate: " + notify + ", " + isForce);

        createCheckObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showCheckingProgress(notify, (Disposable) disposable))
                .subscribe(updateInfo -> handleUpdateResult(isForce, notify, (UpdateInfo) updateInfo),
                        throwable -> handleCheckError(notify, (Throwable) throwable));
    }

    /**
     * Hands URL, derived file name, icon, version and changelog to DownloadManager; a FORCED level
     * is passed on as forcedUpgrade.
     */
    public void downloadApk(UpdateInfo info) {
        // Extract a valid file name from URL
        String apkName = extractFileName(info.downloadUrl);

        new DownloadManager.Builder(this.activity)
                .apkUrl(info.downloadUrl)
                .apkName(apkName)
                .smallIcon(Icons.appIcon)
                .apkVersionName("v" + info.versionName)
                .apkDescription(info.changeLog)
                .forcedUpgrade(info.level == UpdateLevel.FORCED)
                .onDownloadListener(new OnDownloadListener() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void done(File file) {
                    }

                    @Override
                    public void error(Throwable error) {
                    }

                    @Override
                    public void downloading(int progress, int total) {

                    }

                    @Override
                    public void cancel() {

                    }
                })
                .build()
                .download();
    }
}
