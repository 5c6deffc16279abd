package cc.dormerex.lib_app.clipboard;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under "Clipboard"; the app holds none of its methods.
 */
@Keep
@CapacitorPlugin(name = "Clipboard")
public class ClipboardCapPlugin extends Plugin {
}
