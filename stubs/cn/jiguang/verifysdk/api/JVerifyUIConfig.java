package cn.jiguang.verifysdk.api;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the look of the JVerification sign-in page. The stand-in draws no page, so the
 * settings and the app's own views are only kept, by name.
 */
public class JVerifyUIConfig {
    final Map<String, Object> settings;
    final List<View> customViews;

    JVerifyUIConfig(Builder builder) {
        settings = new HashMap<>(builder.settings);
        customViews = new ArrayList<>(builder.customViews);
    }

    public static class Builder {
        private final Map<String, Object> settings = new HashMap<>();
        private final List<View> customViews = new ArrayList<>();

        private Builder set(String name, Object value) {
            settings.put(name, value);
            return this;
        }

        public Builder setNavText(String text) {
            return set("navText", text);
        }

        public Builder setLogoHidden(boolean hidden) {
            return set("logoHidden", hidden);
        }

        public Builder setSloganHidden(boolean hidden) {
            return set("sloganHidden", hidden);
        }

        public Builder setNavHidden(boolean hidden) {
            return set("navHidden", hidden);
        }

        public Builder setNumFieldOffsetY(int offsetY) {
            return set("numFieldOffsetY", offsetY);
        }

        public Builder setNumberColor(int color) {
            return set("numberColor", color);
        }

        public Builder setNumberSize(int size) {
            return set("numberSize", size);
        }

        public Builder setLogBtnImgPath(String drawableName) {
            return set("logBtnImgPath", drawableName);
        }

        public Builder setLogBtnTextColor(int color) {
            return set("logBtnTextColor", color);
        }

        public Builder setLogBtnText(String text) {
            return set("logBtnText", text);
        }

        public Builder setLogBtnTextSize(int size) {
            return set("logBtnTextSize", size);
        }

        public Builder setLogBtnTextBold(boolean bold) {
            return set("logBtnTextBold", bold);
        }

        public Builder setLogBtnOffsetY(int offsetY) {
            return set("logBtnOffsetY", offsetY);
        }

        public Builder setLogBtnWidth(int width) {
            return set("logBtnWidth", width);
        }

        public Builder setLogBtnHeight(int height) {
            return set("logBtnHeight", height);
        }

        public Builder setPrivacyCheckboxHidden(boolean hidden) {
            return set("privacyCheckboxHidden", hidden);
        }

        public Builder setPrivacyTextCenterGravity(boolean center) {
            return set("privacyTextCenterGravity", center);
        }

        public Builder setPrivacyTextSize(int size) {
            return set("privacyTextSize", size);
        }

        public Builder setPrivacyCheckboxSize(int size) {
            return set("privacyCheckboxSize", size);
        }

        public Builder setPrivacyMarginL(int margin) {
            return set("privacyMarginL", margin);
        }

        public Builder setPrivacyMarginR(int margin) {
            return set("privacyMarginR", margin);
        }

        public Builder setPrivacyTopOffsetY(int offsetY) {
            return set("privacyTopOffsetY", offsetY);
        }

        public Builder setPrivacyState(boolean checked) {
            return set("privacyState", checked);
        }

        public Builder setCheckedImgPath(String drawableName) {
            return set("checkedImgPath", drawableName);
        }

        public Builder setNeedCloseAnim(boolean need) {
            return set("needCloseAnim", need);
        }

        public Builder setNeedStartAnim(boolean need) {
            return set("needStartAnim", need);
        }

        public Builder setAppPrivacyColor(int baseColor, int linkColor) {
            return set("appPrivacyColor", Arrays.asList(baseColor, linkColor));
        }

        public Builder setPrivacyText(String before, String after) {
            return set("privacyText", Arrays.asList(before, after));
        }

        public Builder overridePendingTransition(int enterAnim, int exitAnim) {
            return set("pendingTransition", Arrays.asList(enterAnim, exitAnim));
        }

        public Builder setDialogTheme(int width, int height, int offsetX, int offsetY, boolean bottom) {
            return set("dialogTheme", Arrays.asList(width, height, offsetX, offsetY, bottom));
        }

        /** finishOnClick: whether a click closes the page; the callback gets the click. */
        public Builder addCustomView(View view, boolean finishOnClick, JVerifyUIClickCallback callback) {
            // finishOnClick and the callback are dropped here, so a click on the view neither
            // closes a page nor reaches the callback, whereas the SDK calls the callback on a
            // click and closes its page when finishOnClick is true.
            customViews.add(view);
            return this;
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(this);
        }
    }
}
