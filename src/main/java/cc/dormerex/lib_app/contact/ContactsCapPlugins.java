package cc.dormerex.lib_app.contact;

import androidx.annotation.Keep;

import cc.dormerex.lib_webview.Plugin;
import cc.dormerex.lib_webview.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under "Contacts"; the app holds none of its methods.
 */
@Keep
@CapacitorPlugin(name = "Contacts")
public class ContactsCapPlugins extends Plugin {
}
