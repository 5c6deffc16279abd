package cc.dormerex.lib_webview;

/**
 * Hybrid App 桥接实现
 */
abstract public class WebBridgeBase {
}
