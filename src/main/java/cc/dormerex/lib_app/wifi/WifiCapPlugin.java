package cc.dormerex.lib_app.wifi;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under "Wifi"; the app holds none of its methods.
 */
@Keep
@CapacitorPlugin(name = "Wifi")
public class WifiCapPlugin extends Plugin {
}
