/*
 * Checked exception that carries only a message, with no cause attached.
 */
package cc.dormerex.lib_webview;

public class WebViewException extends Exception {
    public WebViewException(String message) {
        super(message);
    }
}
