/*
 * Gathers app and device facts from the given context and from android.os.Build. Package-based
 * values share getPackageInfo, which turns any lookup failure into null; the getters then
 * substitute an empty string. toMap collects all values into one JS object.
 */
package cc.dormerex.lib_app.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import cc.dormerex.lib_webview.JSObject;

public class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getAppName() {
        ApplicationInfo appInfo = this.context.getApplicationInfo();
        int stringId = appInfo.labelRes;
        // A labelRes of 0 means the label was set as plain text rather than as a string resource,
        // so nonLocalizedLabel is used.
        return stringId == 0 ? appInfo.nonLocalizedLabel.toString() : this.context.getString(stringId);
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getBuildId() {
        return Build.ID;
    }

    public String getCodename() {
        return Build.VERSION.CODENAME;
    }

    public JSObject toMap() {
        JSObject ret = new JSObject();
        // Looked up once here for id and version; versionCode repeats the lookup through
        // getVersionCode.
        PackageInfo pInfo = getPackageInfo();

        ret.putString("manufacturer", getManufacturer());
        ret.putString("brand", getBrand());
        ret.putString("model", getModel());
        ret.putString("platform", "Android");
        ret.putString("name", getAppName());
        ret.putString("id", pInfo == null ? "" : pInfo.packageName);
        ret.putString("version", pInfo == null ? "" : pInfo.versionName);
        ret.putString("versionCode", getVersionCode());
        // sdkVersion is stored as a number; every other entry is a string.
        ret.put("sdkVersion", getSdkVersion());
        ret.putString("androidVersion", getOsVersion());
        ret.putString("buildId", getBuildId());
        ret.putString("product", getProduct());
        ret.putString("hardware", getHardware());
        ret.putString("host", getHost());
        ret.putString("fingerprint", getFingerprint());
        ret.putString("tags", getTags());
        ret.putString("time", getTime());
        ret.putString("type", getType());
        ret.putString("securityPatch", getSecurityPatch());
        ret.putString("codename", getCodename());
        ret.putString("incremental", getIncremental());
        return ret;
    }

    public String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public String getHardware() {
        return Build.HARDWARE;
    }

    public String getHost() {
        return Build.HOST;
    }

    public String getIncremental() {
        return Build.VERSION.INCREMENTAL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Queries the current package with no flags; any exception is swallowed and reported as null.
     */
    public PackageInfo getPackageInfo() {
        PackageInfo pInfo = null;

        try {
            pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
        } catch (Exception ex) {
            // package info unavailable, null is returned
        }

        return pInfo;
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getSecurityPatch() {
        return Build.VERSION.SECURITY_PATCH;
    }

    public String getTags() {
        return Build.TAGS;
    }

    public String getTime() {
        // Build.TIME is the build timestamp in milliseconds since the epoch, returned as decimal
        // text.
        return String.valueOf(Build.TIME);
    }

    public String getType() {
        return Build.TYPE;
    }

    public String getVersionCode() {
        PackageInfo pInfo = getPackageInfo();
        if (pInfo == null) {
            return "";
        }

        // The int field is the fallback for releases before API 28.
        String versionCode = Integer.toString(pInfo.versionCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the long code is used, which adds versionCodeMajor in the upper 32 bits;
            // with versionCode 42 and no major version, both branches give "42".
            versionCode = Long.toString(pInfo.getLongVersionCode());
        }

        return versionCode;
    }

    public String getVersionName() {
        PackageInfo pInfo = getPackageInfo();
        if (pInfo == null) {
            return "";
        }

        return pInfo.versionName;
    }
}
