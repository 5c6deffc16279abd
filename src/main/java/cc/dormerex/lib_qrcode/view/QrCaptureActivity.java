/*
 * Hosts a camera scanning fragment and returns what it reads through setResult. Each decoded code,
 * failed analysis or manually typed text finishes the activity with RESULT_OK and a bundle holding
 * result_type and result_string. result_type 1 marks a decoded or typed value, and 2 marks a
 * failed analysis with an empty string. The back button finishes without setting a result. The
 * torch toggle and manual-input dialog are wired in initCaptureFragment after the fragment is
 * added.
 */
package cc.dormerex.lib_qrcode.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.uuzuche.lib_zxing.activity.CodeUtils;

import resid.QrLayoutIds;
import resid.ResourceIds;

public class QrCaptureActivity extends AppCompatActivity {
    /**
     * 处理扫描结果
     */
    CodeUtils.AnalyzeCallback captureCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeFailed() {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            // result_string is empty here, so callers must tell failure apart by result_type.
            bundle.putInt("result_type", 2);
            bundle.putString("result_string", "");
            resultIntent.putExtras(bundle);
            QrCaptureActivity.this.setResult(RESULT_OK, resultIntent);
            QrCaptureActivity.this.finish();
        }

        @Override
        public void onAnalyzeSuccess(Bitmap bitmap, String result) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("result_type", 1);
            bundle.putString("result_string", result);
            resultIntent.putExtras(bundle);
            QrCaptureActivity.this.setResult(RESULT_OK, resultIntent);
            QrCaptureActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initCaptureFragment, which looks up the container and buttons in this
        // layout.
        setContentView(QrLayoutIds.activityLayout);

        /*
         * 执行扫面Fragment的初始化操作
         */
        initCaptureFragment();
    }

    private void initCaptureFragment() {
        // A new fragment is made on every onCreate; replace removes whatever fragment already sits
        // in the container.
        com.uuzuche.lib_zxing.activity.CaptureFragment captureFragment = new com.uuzuche.lib_zxing.activity.CaptureFragment();
        // 配置布局
        CodeUtils.setFragmentArgs(captureFragment, QrLayoutIds.cameraLayout);
        // 设置回调函数
        captureFragment.setAnalyzeCallback(captureCallback);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(ResourceIds.fragmentContainer, captureFragment)
                .commit();

        findViewById(ResourceIds.backButton).setOnClickListener(this::onBackClick);
        findViewById(ResourceIds.manualInputButton).setOnClickListener(this::showManualInputDialog);
        findViewById(ResourceIds.torchToggle).setOnClickListener(QrCaptureActivity::onTorchToggle);
    }

    /**
     * No result is set, so the caller receives the default RESULT_CANCELED.
     */
    private void onBackClick(View v) {
        finish();
    }

    /**
     * Static because it uses only the clicked view, which must be a CheckedTextView. It flips the
     * checked state and passes the new state on: unchecked becomes checked, so isLightEnable gets
     * true.
     */
    private static void onTorchToggle(View v) {
        CheckedTextView view = (CheckedTextView) v;
        view.setChecked(!view.isChecked());
        CodeUtils.isLightEnable(view.isChecked());
    }

    private void showManualInputDialog(View v) {
        // The field has no input constraints, so any text, including none, can be confirmed.
        EditText editText = new EditText(this);
        AlertDialog.Builder dialog = new AlertDialog.Builder(QrCaptureActivity.this);
        dialog.setTitle("手动输入条码内容");
        dialog.setView(editText);
        dialog.setPositiveButton(
                "确定",
                (d, w) -> onManualInputConfirmed(editText, d, w));
        // A null listener means Cancel only dismisses the dialog and the scan screen stays open.
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    /**
     * Builds the same bundle as a successful scan with result_type 1, so typed text is
     * indistinguishable from decoded text. An empty entry returns an empty string with type 1.
     */
    private void onManualInputConfirmed(EditText editText, DialogInterface dialog, int which) {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("result_type", 1);
        bundle.putString("result_string", editText.getText().toString());
        resultIntent.putExtras(bundle);
        QrCaptureActivity.this.setResult(RESULT_OK, resultIntent);
        QrCaptureActivity.this.finish();
    }
}
