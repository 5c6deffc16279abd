package cc.dormerex.lib_app.bright;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under "Bright"; the app holds none of its methods.
 */
@Keep
@CapacitorPlugin(name = "Bright")
public class BrightCapPlugin extends Plugin {
}
