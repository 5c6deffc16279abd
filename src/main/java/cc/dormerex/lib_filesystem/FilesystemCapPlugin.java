package cc.dormerex.lib_filesystem;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under "Filesystem"; the app holds none of its methods.
 */
@Keep
@CapacitorPlugin(name = "Filesystem")
public class FilesystemCapPlugin extends Plugin {
}
