// Stand-in for the lib_zxing camera scanner library (com.uuzuche.lib_zxing, not served here): there
// is no camera, so nothing is decoded here; a decoded text is handed to CaptureFragment.handleDecode
// as the camera would hand it, and the torch has no light to switch.
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

public class CodeUtils {
    public static final String LAYOUT_ID = "layout_id";

    /** Where a capture screen gets what its camera decoded. */
    public interface AnalyzeCallback {
        void onAnalyzeSuccess(Bitmap bitmap, String result);

        void onAnalyzeFailed();
    }

    /** The capture fragment shows this layout as its camera view. */
    public static void setFragmentArgs(CaptureFragment captureFragment, int layoutId) {
        Bundle bundle = new Bundle();
        bundle.putInt(LAYOUT_ID, layoutId);
        captureFragment.setArguments(bundle);
    }

    /** Switches the camera's torch. */
    public static void isLightEnable(boolean isEnable) {
        Log.i("CodeUtils", "torch " + (isEnable ? "on" : "off") + ": no camera here");
    }
}
