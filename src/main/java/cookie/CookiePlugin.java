/*
 * Bridges a Flutter method channel named "flutter_cookie_plugin/methods" to the imported
 * CookieManager, so Dart code can read, write and delete cookies for a URL. onAttachedToEngine
 * creates the channel, registers this object as its handler and caches the manager. onMethodCall
 * then dispatches each call by name to a private helper, which checks the arguments and answers
 * through the Result. Writes and deletes call flush before reporting success. onDetachedFromEngine
 * clears the handler and every field.
 */
package cookie;

import androidx.annotation.NonNull;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.ValueCallback;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/** CookiePlugin */
public class CookiePlugin implements FlutterPlugin, MethodCallHandler {

  FlutterPluginBinding binding;
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  MethodChannel channel;

  CookieManager cookieManager;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    binding = flutterPluginBinding;
    // The Dart side must use this exact channel name, or its calls never reach this handler.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_cookie_plugin/methods");
    channel.setMethodCallHandler(this);
    // The helpers use this field without a null check, so it must be set, which holds only between
    // attach and detach.
    cookieManager = CookieManager.getInstance();
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
      switch (call.method) {
          case "getCookie":
              getCookie(call, result);
              break;
          case "setCookie":
              setCookie(call, result);
              break;
          case "deleteCookie":
              deleteCookie(call, result);
              break;
          case "deleteAllCookies":
              deleteAllCookies(result);
              break;
          default:
              // Unknown method names get notImplemented, which surfaces on the Dart side as a
              // MissingPluginException.
              result.notImplemented();
              break;
      }
  }

  private void getCookie(MethodCall call, Result result) {
      String url = call.argument("url");
      if (url != null) {
          String cookie = cookieManager.getCookie(url);
          result.success(cookie);
      } else {
          result.error("INVALID_ARGUMENT", "URL cannot be null", null);
      }
  }

  private void setCookie(MethodCall call, Result result) {
      String url = call.argument("url");
      String cookie = call.argument("cookie");
      if (url != null && cookie != null) {
          cookieManager.setCookie(url, cookie);
          cookieManager.flush();
          result.success(true);
      } else {
          result.error("INVALID_ARGUMENT", "URL and cookie cannot be null", null);
      }
  }

  private void deleteCookie(MethodCall call, Result result) {
      String url = call.argument("url");
      String cookieName = call.argument("cookieName");
      if (url != null && cookieName != null) {
          // Deletion works by overwriting the cookie. For cookieName "sid" the string becomes
          // "sid=; expires=…" with an expiry already in the past, so the manager drops that cookie
          // for the URL.
          String cookieString = cookieName + "=; expires=Thu, 01 Jan 1970 00:00:00 GMT";
          cookieManager.setCookie(url, cookieString);
          cookieManager.flush();
          result.success(true);
      } else {
          result.error("INVALID_ARGUMENT", "URL and cookieName cannot be null", null);
      }
  }

  private void deleteAllCookies(Result result) {
      // The Result is answered later, from the callback and after flush, with the Boolean the
      // manager passes back.
      cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
          @Override
          public void onReceiveValue(Boolean value) {
              cookieManager.flush();
              result.success(value);
          }
      });
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    this.binding = null;
    channel.setMethodCallHandler(null);
    channel = null;
    cookieManager = null;
  }
}
