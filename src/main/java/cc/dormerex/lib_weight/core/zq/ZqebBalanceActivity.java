/*
 * Lets the user enter a serial port and returns it to the calling activity as a result. onCreate
 * inflates the layout and routes clicks on the stable-weight notice view to onClick. onClick opens
 * a dialog prefilled with DeviceRecorder.getSerialPort(). Confirming puts the typed text into the
 * launch intent under EXTRAS_ZQ_PORT and finishes with RESULT_OK, while cancelling only closes the
 * dialog.
 */
package cc.dormerex.lib_weight.core.zq;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cc.dormerex.lib_weight.IdRes;
import cc.dormerex.lib_weight.LayoutRes;

import history.DeviceRecorder;

public class ZqebBalanceActivity extends AppCompatActivity implements View.OnClickListener{

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // This is the only view given this listener in onCreate, so clicks reach onClick only
        // through this branch.
        if(id == IdRes.idRes_stableWeightNoticeTextView){
            EditText portInput = new EditText(this);
            portInput.setText(DeviceRecorder.getSerialPort());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("输入串口号:").setIcon(android.R.drawable.ic_dialog_info).setView(portInput).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    String port = portInput.getText().toString();
                    // The launch intent is reused as the result, so its existing extras go back
                    // together with the port. The text is sent as typed, empty text included.
                    Intent intent = getIntent();
                    intent.putExtra("EXTRAS_ZQ_PORT", port);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            builder.show();
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.layoutRes2);
        findViewById(IdRes.idRes_stableWeightNoticeTextView).setOnClickListener(this);
	}

    @Override
    protected void onDestroy() {
		super.onDestroy();
	}
}
