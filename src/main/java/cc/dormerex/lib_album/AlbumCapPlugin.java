package cc.dormerex.lib_album;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under "Album"; the app holds none of its methods.
 */
@Keep
@CapacitorPlugin(name = "Album")
public class AlbumCapPlugin extends Plugin {
}
