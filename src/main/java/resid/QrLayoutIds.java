/*
 * Layout resource ids of the QR capture screen, held in static fields that can be reassigned.
 */
package resid;

import cc.dormerex.producermanage.R;

public abstract class QrLayoutIds {
    public static int activityLayout = R.layout.activity_qr_capture;
    public static int cameraLayout = R.layout.qr_camera;
}
