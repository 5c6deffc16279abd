/*
 * Receives the intents WeChat sends back to the app, hands each one to the shared WeChat API
 * together with the helper's event handler, and then closes at once so no screen stays visible.
 */
package cc.dormerex.producermanage.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cc.dormerex.lib_wechat.WxApiHelper;

/**
 * Where WeChat delivers its answers (login, sharing, mini programs): each intent is handed to the
 * app's WeChat API, which passes the answer to its event handler, and the screen closes.
 */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent() returns the newest intent rather than the one that first
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        WxApiHelper helper = WxApiHelper.getInstance();
        helper.getApi().handleIntent(intent, helper.getEventHandler());
        finish();
    }
}
