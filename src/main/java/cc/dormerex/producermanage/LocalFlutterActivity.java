/*
 * Shows a Flutter screen on an engine that MainActivity has already started and cached under the
 * current server host. After the engine attaches, onCreate opens the flutter_app_plugin/methods
 * channel and sends the flutter_screen_data extra to Dart as receiveInitialParams. The activity
 * finishes when Dart calls back.
 */
package cc.dormerex.producermanage;

import android.os.Bundle;

import app.update.ServerUrl;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class LocalFlutterActivity extends FlutterActivity {
    
    private void setupMethodChannel() {
        // 获取初始参数
        String initialData = getIntent().getStringExtra("flutter_screen_data");
        // Without the extra, no channel is created, so Dart gets no initial params and its back
        // call is not handled here.
        if (initialData == null) {
            return;
        }
        
        // 创建方法通道
        MethodChannel channel = new MethodChannel(
            getFlutterEngine().getDartExecutor().getBinaryMessenger(),
            "flutter_app_plugin/methods"
        );

        channel.invokeMethod("receiveInitialParams", initialData);
        
        // 设置方法调用处理器
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                if (methodCall.method.equals("back")) {
                    finish();
                    return;
                }
            }
        });
    }

    /**
     * The engine that MainActivity warmed for the current server, with the app's plugins.
     */
    @Override
    public String getCachedEngineId() {
        // This key must match the one built in MainActivity.initFlutterEngine; another host string
        // would look up a different cache entry.
        return "producer_engine_" + ServerUrl.getHost(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 在 Activity 创建时设置方法通道
        setupMethodChannel();
    }
}
