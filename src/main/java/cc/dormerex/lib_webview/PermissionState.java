/*
 * Plugin.getPermissionState returns one of these, or null for an alias the plugin does not
 * declare.
 */
package cc.dormerex.lib_webview;

/**
 * Whether every Android permission under a plugin's permission alias is granted.
 */
public enum PermissionState {
    GRANTED,
    DENIED
}
