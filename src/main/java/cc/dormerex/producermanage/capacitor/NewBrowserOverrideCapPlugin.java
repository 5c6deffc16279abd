package cc.dormerex.producermanage.capacitor;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under "NewBrowserOverride"; the app holds none of its methods.
 */
@Keep
@CapacitorPlugin(name = "NewBrowserOverride")
public class NewBrowserOverrideCapPlugin extends Plugin {
}
