// Stand-in for the Flutter engine (io.flutter, not served here): carries channel calls between
// the native side and the Dart side in process, as MethodCall objects rather than encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Native side: handles the Dart side's calls on a channel; null removes the handler.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * Native side: a call to the Dart side; its answer goes to result, if given.
     */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result result);
}
