/*
 * Static field holding the style id used by the privacy dialog.
 */
package app.res;

import cc.dormerex.producermanage.R;

public abstract class StyleIds {
    public static int privacy_dialog = R.style.PrivacyDialog;
}
