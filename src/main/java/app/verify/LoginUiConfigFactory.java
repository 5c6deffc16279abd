/*
 * Builds the one-tap phone login screen configuration for the verification SDK. It creates two
 * custom text views, a bold title and an other-phone-number link, and sizes and places them in dp
 * converted through dpToPx. It then sets the builder's number field, login button, privacy line
 * and dialog layout. The app name from VerifyParams goes into the title and the privacy text, and
 * the link reports taps back through the caller's LoginCallback.
 */
package app.verify;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dormerex.lib_jg.ResourceIds;

import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;

import util.LocationUtils;

public abstract class LoginUiConfigFactory {

    /**
     * Rounds to the nearest pixel: 30dp at density 3.0 gives 90 + 0.5 = 90.5, cast to 90, and
     * 217dp at 2.75 gives 596.75 + 0.5 = 597.25, cast to 597. If the display metrics cannot be
     * read, the dp value is used unscaled and truncated.
     */
    private static int dpToPx(Context context, float dp) {
        float density;
        try {
            density = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) dp;
        }
        return (int) ((dp * density) + 0.5f);
    }

    public static JVerifyUIConfig buildUiConfig(Context context, LoginVerifier.LoginCallback loginCallback, VerifyParams verifyParams) {
        // The privacy checkbox starts checked unless LocationUtils.getVendor matches the single
        // vendor string tested here, in which case the user must tick it.
        Boolean privacyChecked = !LocationUtils.getVendor(context).equals("huawei");

        final TextView titleView = new TextView(context);
        titleView.setText("登录注册示例" + verifyParams.appName);
        titleView.setTextSize(18.0f);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(-13421773);

        final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, dpToPx(context, 30.0f), 0, 0);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleView.setLayoutParams(titleParams);

        final TextView otherPhoneView = new TextView(context);
        otherPhoneView.setText("其他手机号");
        otherPhoneView.setTextSize(14.0f);
        otherPhoneView.setTextColor(-6710887);
        otherPhoneView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        otherPhoneView.setGravity(Gravity.CENTER);

        // A fixed 90 by 40 dp tap target, centred horizontally 217 dp from the top of the layout.
        RelativeLayout.LayoutParams otherPhoneParams = new RelativeLayout.LayoutParams(dpToPx(context, 90.0f), dpToPx(context, 40.0f));
        otherPhoneParams.setMargins(0, dpToPx(context, 217.0f), 0, 0);
        otherPhoneParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        otherPhoneView.setLayoutParams(otherPhoneParams);
        // Offsets, sizes and text sizes on this builder are raw numbers passed straight to the
        // SDK, unlike the custom views, which go through dpToPx; the app name is formatted into
        // the trailing privacy text, and privacyChecked sets the checkbox's initial state.
        JVerifyUIConfig.Builder builder = new JVerifyUIConfig.Builder().setNavText("手机号一键登录").setLogoHidden(true).setSloganHidden(true).setNavHidden(true).setNumFieldOffsetY(85).setNumberColor(-13421773).setNumberSize(32).setLogBtnImgPath("jverification_login_btn_bg").setLogBtnTextColor(Color.WHITE).setLogBtnText("本机手机号一键登录").setLogBtnTextSize(14).setLogBtnTextBold(true).setLogBtnOffsetY(157).setLogBtnWidth(228).setLogBtnHeight(50).setAppPrivacyColor(-4473659, -7759617).setPrivacyText("同意《", String.format("》并授权示例%s获取本机号码", verifyParams.appName)).setPrivacyCheckboxHidden(false).setPrivacyTextCenterGravity(true).setPrivacyTextSize(12).setPrivacyCheckboxSize(14).setPrivacyMarginL(20).setPrivacyMarginR(20).setPrivacyTopOffsetY(277).setPrivacyState(privacyChecked).setCheckedImgPath(null).setNeedCloseAnim(true).setNeedStartAnim(true).overridePendingTransition(ResourceIds.pageEnterAnim, ResourceIds.pageExitAnim).setDialogTheme(315, 329, 0, 0, false);
        // The title gets a no-op click callback because it only displays text.
        builder.addCustomView(titleView, false, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context clickContext, View view) {
            }
        });
        // Taps on the other-phone link are logged and forwarded to onOtherPhone with the fixed
        // action string otherPhone.
        builder.addCustomView(otherPhoneView, true, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context clickContext, View view) {
                Log.i("abc", "点击了");
                loginCallback.onOtherPhone("otherPhone");
            }
        });
        return builder.build();
    }
}
