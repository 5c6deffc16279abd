package cc.dormerex.lib_app.haptics;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under "Haptics"; the app holds none of its methods.
 */
@Keep
@CapacitorPlugin(name = "Haptics")
public class HapticsCapPlugin extends Plugin {
}
