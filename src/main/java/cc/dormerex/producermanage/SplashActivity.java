/*
 * Controls app start: it shows a privacy dialog until the user agrees, then picks and initializes
 * the web engine and hands off to MainActivity. The choice between the system WebView and the X5
 * core is saved through PreferenceStore, and MainActivity reads it to decide whether to come back
 * here. X5 init reports through two callbacks, and the code waits for both flags, in whichever
 * order they arrive, before launching.
 */
package cc.dormerex.producermanage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.location.AMapLocationClient;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsPrivacyAccess;

import core.LayoutIds;

import statusbar.StatusBarHelper;

import app.ui.PrivacyDialog;

import app.update.ChromeVersionHelper;
import app.update.PreferenceStore;
import app.update.WebEngine;

public class SplashActivity extends AppCompatActivity {

    // 未确定内核时，Chrome 版本不低于此值且无法加载 x5 则使用系统 WebView
    private static int minChromeVersion = 80;

    private @Nullable PrivacyDialog privacyDialog;

    /**
     * Set by the two X5 init callbacks; onX5Ready launches only when both are true.
     */
    private Boolean coreInitialized = false;
    private Boolean viewInitialized = false;
    /**
     * Lets launchMain run only once, because it can be reached from the already-initialized path
     * and from both callbacks.
     */
    private Boolean launched = false;

    /**
     * 禁用 TBS 隐私访问
     */
    private void disableTbsPrivacy() {
        TbsPrivacyAccess.DeviceId.setEnabled(false);
        TbsPrivacyAccess.Imsi.setEnabled(false);
        TbsPrivacyAccess.AndroidId.setEnabled(false);
        TbsPrivacyAccess.AndroidVersion.setEnabled(false);
        TbsPrivacyAccess.MacAddress.setEnabled(false);
        TbsPrivacyAccess.AppList.setEnabled(false);
        TbsPrivacyAccess.DeviceId.setEnabled(false);
        TbsPrivacyAccess.DeviceModel.setEnabled(false);
    }
    
    private void initX5Core() {
        // Agreement is recorded first, so later starts skip the dialog even if the init below does
        // not finish.
        PreferenceStore.setPrivacyProducer(this, true);

        boolean useSystemWebView;

        // With no saved kernel, the system WebView is chosen only when Chrome is at least version
        // 80 and X5 cannot load. For example, Chrome 79 keeps X5 even when it cannot load. A saved
        // kernel is followed as it is.
        if (PreferenceStore.getKernel(this) == WebEngine.UNKNOWN) {
            useSystemWebView = ChromeVersionHelper.getChromeVersion(this) >= minChromeVersion && !QbSdk.canLoadX5(this);
        } else {
            useSystemWebView = PreferenceStore.getKernel(this) == WebEngine.WEBKIT;
        }
        
        if (useSystemWebView) {
            QbSdk.forceSysWebView();
            QbSdk.disAllowThirdAppDownload();
            PreferenceStore.setKernel(this, WebEngine.WEBKIT);
        } else {
            // On the X5 path, the core may download without Wi-Fi.
            QbSdk.setDownloadWithoutWifi(true);
            QbSdk.setNeedInitX5FirstTime(true);
        }
        
        if (QbSdk.getIsInitX5Environment()) {
            launchMain();
        } else {
            QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
                public void onCoreInitFinished() {
                    coreInitialized = true;
                    onX5Ready();
                }

                // The result replaces any saved kernel: TBS when X5 loaded, WEBKIT otherwise.
                // MainActivity checks this on its next start.
                public void onViewInitFinished(boolean isX5) {
                    if (isX5) {
                        PreferenceStore.setKernel(SplashActivity.this, WebEngine.TBS);
                    } else {
                        PreferenceStore.setKernel(SplashActivity.this, WebEngine.WEBKIT);
                    }
                    viewInitialized = true;
                    onX5Ready();
                }
            });
        }
    }
    
    private void showPrivacyDialog() {
        privacyDialog = new PrivacyDialog(this);
        // The location SDK is told the privacy text is shown before the dialog appears. It is told
        // of agreement only in onAgree.
        AMapLocationClient.updatePrivacyShow(this, true, true);
        
        PrivacyDialog.PrivacyListener listener = new PrivacyDialog.PrivacyListener() {
            @Override
            public void onExit() {
                // Declining closes the screen without saving agreement, so the dialog appears
                // again on the next start.
                finish();
            }

            @Override
            public void onAgree() {
                AMapLocationClient.updatePrivacyAgree(SplashActivity.this, true);
                initX5Core();
            }
        };
        privacyDialog.setListener(listener);
        privacyDialog.show();
    }

    public void launchMain() {
        if (launched) {
            return;
        }
        launched = true;
        
        Intent oldIntent = getIntent();
        Intent newIntent = new Intent(this, MainActivity.class);
        // Extras from the launch intent are copied over, so data passed to this screen reaches
        // MainActivity.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (oldIntent != null && oldIntent.getExtras() != null) {
            newIntent.putExtras(oldIntent.getExtras());
        }

        startActivity(newIntent);
        overridePendingTransition(0, 0);
        finish();

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarHelper.getInstance().setStatusBarColor(this.getWindow(), Color.WHITE);
        StatusBarHelper.getInstance().setLightStatusBar(this.getWindow(), true);
        
        setContentView(LayoutIds.activitySplash);

        // The privacy switches are set before any QbSdk init call on either path.
        disableTbsPrivacy();

        // 已同意隐私协议则直接初始化内核，否则先弹出隐私对话框
        if (PreferenceStore.getPrivacyProducer(this)) {
            initX5Core();
        } else {
            showPrivacyDialog();
        }
    }

    public void onX5Ready() {
        if (coreInitialized && viewInitialized)
            launchMain();
    }

}
