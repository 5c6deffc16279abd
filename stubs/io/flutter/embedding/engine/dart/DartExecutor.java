// Stand-in for the Flutter engine (io.flutter, not served here). No Dart code runs: the Dart side
// is played by whoever sets a DartSide (a test, or the start script's `dart` lines). Calls from
// the Dart side reach the channel handlers that native code registered; native calls to Dart reach
// the DartSide.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide;
    private boolean executingDart = false;

    /**
     * What plays the Dart side: it receives the native side's calls.
     */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        executingDart = true;
    }

    public boolean isExecutingDart() {
        return executingDart;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        if (dartSide != null) {
            dartSide.onMethodCall(channel, call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }

    /**
     * Dart side: a call on a channel. With no native handler on it, the answer is notImplemented;
     * a handler that throws answers an error with the exception's message, as the engine does.
     */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                // Flutter's channel also sends the exception's stack trace with this error; here
                // only the code and message reach the caller.
                result.error("error", e.getMessage(), null);
            }
        }
    }
}
