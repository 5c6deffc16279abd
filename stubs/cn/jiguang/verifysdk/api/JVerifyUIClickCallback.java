package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the click callback of a view the app adds to the sign-in page.
 */
public interface JVerifyUIClickCallback {
    void onClicked(Context context, View view);
}
