/*
 * Shows a modal privacy-consent dialog in two stages and reports the user's choice through
 * PrivacyListener. The constructor inflates the layout, wires the two buttons and fills the first
 * prompt; the first tap on the action button swaps in the second prompt, and a second tap calls
 * onExit. Tapping the agree button at either stage dismisses the dialog, records consent with
 * AMapLocationClient and calls onAgree. show() tells the location SDK the notice was displayed and
 * sizes the window, and the back key does not close the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;
import app.res.ViewIds;

/**
 * 隐私政策
 */
public class PrivacyDialog extends Dialog {

    public interface PrivacyListener {
        void onExit();
        void onAgree();
    }

    /**
     * The action button reads it to choose between showing the second prompt and exiting.
     */
    private Boolean secondPromptShown = false;
    private TextView messageText;
    private ImageButton agreeButton;
    private Button actionButton;
    private TextView agreeText;
    /**
     * Must be set through setListener before the user taps a button, because both click handlers
     * call it directly.
     */
    private PrivacyListener listener;

    public PrivacyDialog(Context context) {
        super(context, StyleIds.privacy_dialog);
        View v = LayoutInflater.from(context).inflate(LayoutIds.dialog_privacy, null);
        
        messageText = v.findViewById(ViewIds.privacy_message);
        agreeButton = v.findViewById(ViewIds.privacy_agree_button);
        actionButton = v.findViewById(ViewIds.privacy_action_button);
        agreeText = v.findViewById(ViewIds.privacy_agree_text);

        // 同意按钮点击事件
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Consent is registered with the location SDK before the listener runs, so it is
                // already recorded when any code in onAgree starts.
                AMapLocationClient.updatePrivacyAgree(getContext(), true);
                listener.onAgree();
            }
        });

        // 主按钮点击事件
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first decline only swaps the text; exit is offered only once the second prompt
                // is showing.
                if (secondPromptShown) {
                    listener.onExit();
                } else {
                    showSecondPrompt();
                    secondPromptShown = true;
                }
            }
        });

        showFirstPrompt();
        setContentView(v);
    }

    /**
     * Clickable span whose tap opens a fixed web address through ACTION_VIEW, drawn in a fixed
     * blue with the underline removed.
     */
    private class PrivacyLinkSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            getContext().startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://app.example/bbs/privacy/5eb92b2b36fcc540"))
            );
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.parseColor("#ff3C90FF"));
            ds.setUnderlineText(false);
        }
    }

    private int dpToPx(Context context, float dpValue) {
        float scale = 0;
        // If reading the display density fails, the dp value is returned unscaled as pixels.
        try {
            scale = context.getResources().getDisplayMetrics().density;
        }catch (Exception e){
            return (int)dpValue;
        }
        // Adding 0.5 before the int cast rounds to nearest: 10dp at density 2.75 gives 27.5 + 0.5
        // = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }


    private int screenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Reads the default display's metrics, so the result is the full display width in pixels.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }


    private void showFirstPrompt() {
        PrivacyLinkSpan privacyLinkSpan = new PrivacyLinkSpan();
        String content = getContext().getString(StringIds.privacy_first_prompt);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
        
        // The link covers characters 128 to 132 of the first prompt resource; these offsets must
        // match the resource text, and setSpan throws if the text is shorter than 132 characters.
        spannableString.setSpan(privacyLinkSpan,
                128,
                132,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageText.setText(spannableString);
        messageText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // LinkMovementMethod is what makes the ClickableSpan react to taps; without it the link
        // would only be coloured.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        agreeText.setText("同意");
        actionButton.setText("不同意");
    }

    private void showSecondPrompt(){
        PrivacyLinkSpan privacyLinkSpan = new PrivacyLinkSpan();
        String content = getContext().getString(StringIds.privacy_second_prompt);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
        
        // Same fixed-offset rule as the first prompt, here characters 6 to 10 of the second prompt
        // resource.
        spannableString.setSpan(privacyLinkSpan,
                6,
                10,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageText.setText(spannableString);
        messageText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        agreeText.setText("同意并进入应用");
        actionButton.setText("退出应用");
    }

    public void setListener(PrivacyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBackPressed() {
        // 禁用返回键
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show so the SDK is told the notice was shown only once the dialog has
        // been displayed.
        AMapLocationClient.updatePrivacyShow(getContext(), true, true);
        
        // 设置对话框宽高
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        
        int screenWidth = screenWidth(getContext());
        // Width is the smaller of the screen minus a 10dp margin on each side and 355dp: on a 1080
        // px screen at density 2.75 that is min(1080 - 56, 976) = 976 px.
        lp.width = Math.min(
            screenWidth - dpToPx(getContext(), 10) * 2,
            dpToPx(getContext(),  355)
        );
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Attributes are applied after super.show, when the window and its content view are in
        // place.
        getWindow().setAttributes(lp);
    }
}
