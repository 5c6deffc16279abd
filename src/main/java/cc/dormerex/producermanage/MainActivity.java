/*
 * Main screen of the app: a bridge-backed web view that loads the producer home page from the
 * configured server and gives the page access to native plugins. If the web engine is not ready,
 * onCreate first hands off to SplashActivity. Otherwise it sets up the status bar, a timed splash
 * overlay, the web view, the Assistant JavaScript interface, Sentry tags, cookies, API client
 * settings, an update check and a cached Flutter engine for LocalFlutterActivity. Back presses go
 * to the page's script first, and two hidden volume-key sequences open a server-switch dialog and
 * a performance panel.
 */
package cc.dormerex.producermanage;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cc.dormerex.lib_album.AlbumCapPlugin;
import cc.dormerex.lib_alipay.AliPayCapPlugin;
import cc.dormerex.lib_app.bright.BrightCapPlugin;
import cc.dormerex.lib_app.clipboard.ClipboardCapPlugin;
import cc.dormerex.lib_app.contact.ContactsCapPlugins;
import cc.dormerex.lib_app.download.DownloadCapPlugin;
import cc.dormerex.lib_app.haptics.HapticsCapPlugin;
import cc.dormerex.lib_app.hid.HidCapPlugin;
import cc.dormerex.lib_app.keyboard.KeyboardCapPlugin;
import cc.dormerex.lib_app.screenshot.ScreenShotCapPlugin;
import cc.dormerex.lib_app.sqlite.CapacitorSQLitePlugin;
import cc.dormerex.lib_app.websetting.WebSettingCapPlugin;
import cc.dormerex.lib_app.webview.WebViewUtilsCapPlugin;
import cc.dormerex.lib_app.wifi.WifiCapPlugin;
import cc.dormerex.lib_audio.AudioCapPlugin;
import cc.dormerex.lib_filesystem.FilesystemCapPlugin;
import cc.dormerex.lib_jg.JPushCapPlugin;
import cc.dormerex.lib_jg.JiGuangCapPlugin;
import cc.dormerex.lib_local_print.LocalPrinterCapPlugin;
import cc.dormerex.lib_location.LocationCapPlugin;
import cc.dormerex.lib_print.PrinterCapPlugin;
import cc.dormerex.lib_qrcode.QrCaptureCapPlugin;
import cc.dormerex.lib_share.ShareCapPlugin;
import cc.dormerex.lib_webview.BridgeActivity;
import cc.dormerex.lib_webview.PageListener;
import cc.dormerex.lib_webview.WebViewConfig;
import cc.dormerex.lib_wechat.WxCapPlugin;
import cc.dormerex.lib_weight.WeightCapPlugin;
import cc.dormerex.lib_app.app.AppMethodsCapPlugin;
import cc.dormerex.producermanage.capacitor.CustomCapPlugin;
import cc.dormerex.producermanage.capacitor.NewBrowserOverrideCapPlugin;
import cc.dormerex.producermanage.global.App;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import api.ApiClient;

import audio.FlutterAudioPlugin;

import cookie.CookiePlugin;

import core.AssistantBridge;
import core.DrawableIds;

import host.HostPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.sentry.IScope;
import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;

import permission.PermissionRequester;

import platform.PlatformPlugin;

import statusbar.StatusBarHelper;

import app.ui.StatsFragment;

import app.update.AppConfig;
import app.update.KeySequences;
import app.update.PreferenceStore;
import app.update.ServerUrl;
import app.update.UpdateChecker;
import app.update.WebEngine;

public class MainActivity extends BridgeActivity {

    /**
     * Appended to the server base URL to form the web view origin in initWebView. It is public and
     * mutable, so a change made before that call changes the page that loads.
     */
    public static String homePath="/easy/private/producer/home";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the delayed splash removal runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private PermissionRequester permissionHelper;
    /**
     * Makes addAssistantBridge add the Assistant interface at most once per activity instance.
     */
    private boolean bridgeInjected = false;

    /**
     * Stays null until showSplashOverlay runs; removeSplashOverlay checks for that.
     */
    private @Nullable ImageView splashView;

    /**
     * Completing this nine-key order, which ends with BACK, opens showServerDialog. Both detectors
     * get every key from onKeyDown.
     */
    private final KeySequences.KeySequenceDetector debugKeyHandler = KeySequences.create(
            new ArrayList<>(Arrays.asList(
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_BACK
            )),
            this::showServerDialog);

    /**
     * This eleven-key order also ends with BACK and opens showPerformanceDialog. It matches the
     * server sequence for its first two keys and differs from the third key on.
     */
    private final KeySequences.KeySequenceDetector performanceKeyHandler = KeySequences.create(
            new ArrayList<>(Arrays.asList(
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_VOLUME_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN,
                    KeyEvent.KEYCODE_BACK
            )),
            this::showPerformanceDialog);

    /**
     * The input is prefilled with the current base URL. Each of the three buttons stores a server
     * address through PreferenceStore.setModeProducer and then finishes the activity. None of them
     * reloads the web view, so the stored value is only read on a later onCreate.
     */
    private void showServerDialog() {
        final EditText input = new EditText(this);
        input.setText(ServerUrl.getBaseUrl(this));
        new AlertDialog.Builder(this)
            .setTitle("更改服务器地址")
            .setView(input)
            .setNeutralButton("确认", (dialog, which) -> onCustomServerConfirmed(input, dialog, which))
            .setPositiveButton("正式服", (dialog, which) -> onProductionServerChosen(dialog, which))
            .setNegativeButton("测试服", (dialog, which) -> onTestServerChosen(dialog, which))
            .create()
            .show();
    }
    
    /**
     * Runs only when the page's back handler did not consume the press. With no page history it
     * asks before exiting; otherwise it steps back one page.
     */
    private void goBackOrConfirmExit() {
        WebView webView = this.getBridge().getWebView();
        if (webView != null && !webView.canGoBack()) {
            new AlertDialog.Builder(this)
                .setMessage("确定要退出吗？")
                .setPositiveButton("退出", this::onExitConfirmed)
                .setNegativeButton("取消", null)
                .create()
                .show();
        } else {
            webView.goBack();
        }
    }
    
    private void setupFullscreen() {
        StatusBarHelper statusBarHelper = StatusBarHelper.getInstance();
        // The light status bar flag keeps the icons dark on the white bar.
        statusBarHelper.setStatusBarColor(this.getWindow(), Color.WHITE);
        statusBarHelper.setLightStatusBar(this.getWindow(), true);
    }

    private void addAssistantBridge() {
        if (bridgeInjected) {
            return;
        }

        bridgeInjected = true;
        WebView webView = this.getBridge().getWebView();
        // Pages in this web view reach the AssistantBridge methods through the JavaScript name
        // Assistant. The bridge object gets both the activity and the Capacitor-style bridge.
        webView.addJavascriptInterface(new AssistantBridge(this, this.getBridge()), "Assistant");
    }

    private void initWebView() {
        String baseUrl = ServerUrl.getBaseUrl(this);
        String origin = baseUrl + homePath;
        // A custom server URL turns on both debugging and caching; the stock servers get neither.
        boolean isDebugEnabled = ServerUrl.isCustomUrl(this);

        WebViewConfig config = new WebViewConfig.Builder(this)
            .setOrigin(origin)
            .setPathPatterns(new String[]{"*.company.example", "*.company-dev.example", "*.company-dev.example:3009"})
            .setIndexFile(App.buildUserAgent(this.getApplication()))
            .setDebuggable(isDebugEnabled)
            .setCacheEnabled(isDebugEnabled)
            .build();

        // A plugin class must appear in this list for initBridge to register it with this bridge.
        initBridge(Arrays.asList(CapacitorSQLitePlugin.class, AliPayCapPlugin.class, AppMethodsCapPlugin.class, AlbumCapPlugin.class, BrightCapPlugin.class, ClipboardCapPlugin.class, ContactsCapPlugins.class, HapticsCapPlugin.class, KeyboardCapPlugin.class, ScreenShotCapPlugin.class, WebSettingCapPlugin.class, WebViewUtilsCapPlugin.class, DownloadCapPlugin.class, WifiCapPlugin.class, AudioCapPlugin.class, QrCaptureCapPlugin.class, PrinterCapPlugin.class, WxCapPlugin.class, WeightCapPlugin.class, NewBrowserOverrideCapPlugin.class, CustomCapPlugin.class, JiGuangCapPlugin.class, JPushCapPlugin.class, HidCapPlugin.class, LocationCapPlugin.class, LocalPrinterCapPlugin.class, ShareCapPlugin.class, FilesystemCapPlugin.class), config);
    }

    private void initFlutterEngine() {
        // One cached engine per ServerUrl.getHost value. A repeat call with the same key returns
        // without creating a second engine.
        String engineName = "producer_engine_" + ServerUrl.getHost(this);
        FlutterEngineCache engineCache = FlutterEngineCache.getInstance();
        
        if (engineCache.contains(engineName)) {
            return;
        }
        
        // Plugins are added before the Dart entrypoint runs, so they are already registered when
        // the default entrypoint first executes. LocalFlutterActivity later picks up this engine
        // by the same key.
        FlutterEngine engine = new FlutterEngine(this);

        // 添加 Flutter 插件
        engine.getPlugins().add(new CookiePlugin());
        engine.getPlugins().add(new HostPlugin());
        engine.getPlugins().add(new FlutterAudioPlugin());

        engine.getPlugins().add(new PlatformPlugin());

        // 启动Flutter引擎并执行dart代码以预热引擎
        DartExecutor executor = engine.getDartExecutor();
        executor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());

        // 将引擎添加到缓存中
        engineCache.put(engineName, engine);
    }
    
    /**
     * Covers the content with a full-screen splash image for a fixed 2000 ms, regardless of when
     * the page finishes loading.
     */
    private void showSplashOverlay() {
        splashView = new ImageView(this);
        splashView.setImageResource(DrawableIds.splash);
        splashView.setScaleType(ImageView.ScaleType.FIT_XY);
        // On Android 10 and later, force dark is turned off so the splash image is not recolored
        // in dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            splashView.setForceDarkAllowed(false);
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.addContentView(splashView, params);
        handler.postDelayed(this::removeSplashOverlay, 2000);
    }
    
    /**
     * Stores the typed text exactly as entered, empty text included, as the new server address.
     */
    private void onCustomServerConfirmed(EditText input, DialogInterface dialog, int which) {
        String text = input.getText().toString();
        PreferenceStore.setModeProducer(this, text);
        finish();
    }
    
    private void onProductionServerChosen(DialogInterface dialog, int which) {
        PreferenceStore.setModeProducer(this, "https://prod.company.example");
        finish();
    }
    
    private void onTestServerChosen(DialogInterface dialog, int which) {
        PreferenceStore.setModeProducer(this, "https://staging.company-dev.example");
        finish();
    }
    
    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }
    
    /**
     * Detaches the overlay from the parent that addContentView gave it. The null check covers a
     * call made before showSplashOverlay.
     */
    private void removeSplashOverlay() {
        if (splashView != null) {
            ((ViewGroup) splashView.getParent()).removeView(splashView);
        }
    }

    /**
     * Runs once, from onCreate through Sentry.configureScope, after initWebView has created the
     * web view it reads. It tags events with the kernel in use (TBS when the X5 core is active,
     * WEBKIT otherwise) and adds the web view's user agent as an extra.
     */
    private void addSentryTags(IScope scope) {
        scope.setTag("kernel", QbSdk.isX5Core() ? "TBS" : "WEBKIT");
        WebView webView = getBridge().getWebView();
        String userAgent = webView.getSettings().getUserAgentString();
        scope.setExtra("user-agent", userAgent);
    }

    private void showPerformanceDialog() {
        StatsFragment dialog = new StatsFragment();
        dialog.show(getSupportFragmentManager(), "performance_dialog");
    }

    /**
     * The page gets the first say: bridgeCallback_backHandler runs in the page, and the decision
     * is made in the callback after this method has returned.
     */
    @Override
    public void onBackPressed() {
        WebView webView = this.getBridge().getWebView();
        if (webView != null) {
            String jsCode = "javascript:bridgeCallback_backHandler()";
            webView.evaluateJavascript(jsCode, new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    onJsBackResult((String) value);
                }

                public void onJsBackResult(String result) {
                    // Only the exact text true counts as handled by the page; any other result,
                    // null included, goes on to goBackOrConfirmExit.
                    if (!"true".equals(result)) {
                        goBackOrConfirmExit();
                    }
                }
            });
        }else {
            // Without a web view, the default back handling applies.
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 如果 X5 内核尚未初始化，尝试启动 SplashActivity 完成初始化
        if (!QbSdk.getIsInitX5Environment()) {
            // With the X5 environment not ready and a saved kernel other than WEBKIT,
            // SplashActivity does the init and starts this activity again. The return skips all
            // setup below.
            if (PreferenceStore.getKernel(this) != WebEngine.WEBKIT) {
                startActivity(new Intent(this, SplashActivity.class));
                overridePendingTransition(0, 0);
                finish();
                return;
            }
            // With WEBKIT saved, this launch forces the system web view instead of waiting for X5
            // init.
            QbSdk.forceSysWebView();
            QbSdk.disAllowThirdAppDownload();
        }

        // 初始化权限帮助类
        permissionHelper = new PermissionRequester(this);

        setupFullscreen();
        showSplashOverlay();
        // 初始化WebView
        initWebView();
        // 添加助手桥接
        addAssistantBridge();
        
        // 添加 Sentry 错误上报标签
        Sentry.configureScope(this::addSentryTags);
        
        // Cookies are accepted globally and flushed to persistent storage after each page load and
        // again in onStop.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        getBridge().addWebViewListener(new PageListener(){
            @Override
            public void onPageLoaded(WebView webView) {
                cookieManager.flush();
                super.onPageLoaded(webView);
            }
        });

        // The native API client uses the same base URL and user agent as the web view, so its
        // requests go to the server the page uses.
        AppConfig.getInstance().init(this, ServerUrl.isCustomUrl(this));
        ApiClient.setBaseUrl(ServerUrl.getBaseUrl(this));
        ApiClient.setUserAgent(App.buildUserAgent(this.getApplication()));
        // The automatic check: silent when up to date or on error; normal updates and ignored
        // versions are skipped.
        new UpdateChecker(this).checkUpdate(false, false);

        // 初始化 Flutter 引擎
        initFlutterEngine();

        // 请求通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13, which is why the
            // request sits behind the version check.
            String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
            PermissionRequester.PermissionCallback callback = new PermissionRequester.PermissionCallback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public boolean onDenied() {
                    return false;
                }
            };
            PermissionRequester requester = permissionHelper.setRationale("通知", "应用内通知");
            requester.request(permissions, callback);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both sequences see every key (the server dialog and the performance panel). A key that
        // completes one is reported as handled and skips the default handling.
        boolean handled = debugKeyHandler.onKey(keyCode, event) | performanceKeyHandler.onKey(keyCode, event);
        if (handled) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        // Flushing here also writes cookies set after the last page load, which the per-page flush
        // would not yet have covered.
        CookieManager.getInstance().flush();
        super.onStop();
    }
}
