/*
 * Hosts the bridge's WebView. onCreate only keeps the saved state, and a subclass must call
 * initBridge afterwards to create the WebView and the Bridge, which receives that state. Until
 * initBridge runs, bridge is null, so every lifecycle, save, permission and result callback checks
 * it before forwarding to the Bridge. The activity's own super call always runs first, except in
 * onDestroy, where the Bridge is told before the activity is torn down.
 */
package cc.dormerex.lib_webview;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.sdk.WebView;

import java.util.List;

/**
 * An activity whose content is the bridge's WebView (initBridge), and which hands its lifecycle,
 * permission answers and activity results to the bridge's plugins.
 */
public class BridgeActivity extends AppCompatActivity {
    protected Bridge bridge;
    /**
     * Kept from onCreate so that initBridge, which runs later, can give the Bridge the state of a
     * recreated activity; it is null on a first start.
     */
    private Bundle savedState;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    /**
     * Creates the WebView as this activity's content and the Bridge over it: the plugins are
     * registered under their CapacitorPlugin names and the config's origin is loaded.
     */
    protected void initBridge(List<Class<? extends Plugin>> plugins, WebViewConfig config) {
        WebView webView = new WebView(this);
        // Beneath what the activity already shows, such as MainActivity's splash overlay.
        ViewGroup content = findViewById(android.R.id.content);
        // Index 0 makes the WebView the first child of the content frame, and so the bottom of its
        // drawing order; MATCH_PARENT in both directions makes it fill the frame.
        content.addView(webView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bridge = new Bridge(this, webView, plugins, config, savedState);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bridge != null) {
            bridge.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bridge != null) {
            bridge.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bridge != null) {
            bridge.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (bridge != null) {
            bridge.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bridge != null) {
            bridge.saveInstanceState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (bridge != null) {
            // Only the request code goes on to the Bridge; the permission names and grant results
            // are not passed from here.
            bridge.onRequestPermissionsResult(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (bridge != null) {
            bridge.onActivityResult(requestCode, resultCode, data);
        }
    }
}
