package start;

import android.os.Bundle;

import cc.dormerex.lib_webview.BridgeActivity;
import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.WebViewConfig;

import java.util.List;

/**
 * Until MainActivity compiles: a screen that registers just the given plugins, as MainActivity
 * registers all of them.
 */
public class PluginScreen extends BridgeActivity {
    static List<Class<? extends Plugin>> plugins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBridge(plugins, new WebViewConfig.Builder(this).setOrigin("http://localhost/easy/private/producer/home").build());
    }
}
