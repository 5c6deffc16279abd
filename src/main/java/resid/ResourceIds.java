/*
 * View ids on the QR capture screen, held in static fields that are not final and so can be
 * reassigned.
 */
package resid;

import cc.dormerex.producermanage.R;

public abstract class ResourceIds {
    public static int fragmentContainer = R.id.qr_fragment_container;
    public static int backButton = R.id.qr_back_button;
    public static int manualInputButton = R.id.qr_manual_input_button;
    public static int torchToggle = R.id.qr_torch_toggle;
}
