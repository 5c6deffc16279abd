/*
 * Builds and shows alert dialogs that outside touches and the back key cannot close. showDialog
 * gets its buttons from createBuilder, adds the title and message, then shows the dialog and
 * returns it even if showing failed.
 */
package ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import log.LogUtil;

public abstract class DialogHelper {
    public static AlertDialog.Builder createBuilder(Context context, String title, String negative, DialogInterface.OnClickListener negativeCallBack, String positive, DialogInterface.OnClickListener positiveCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A button is added only when both its label and its listener are present. If neither
        // button is added, nothing in this code closes the dialog, and the caller must dismiss the
        // returned Dialog.
        if (!TextUtils.isEmpty(positive) && positiveCallBack != null) {
            builder.setPositiveButton(positive, positiveCallBack);
        }

        if (!TextUtils.isEmpty(negative) && negativeCallBack != null) {
            builder.setNegativeButton(negative, negativeCallBack);
        }

        return builder;
    }

    public static Dialog showDialog(Context context, String title, String message, String negative, DialogInterface.OnClickListener negativeCallBack, String positive, DialogInterface.OnClickListener positiveCallBack) {
        AlertDialog.Builder builder = createBuilder(context, title, negative, negativeCallBack, positive, positiveCallBack);
        builder.setTitle(title);
        builder.setMessage(message);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key; other keys fall through to default
                // handling.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                else
                    return false;
            }
        });
        // Showing can throw, for example when the context's window is gone. The error is logged
        // and the dialog is still returned.
        try {
            dialog.show();
        } catch (Throwable t) {
            LogUtil.error("mspl", "showDialog ", t);
        }

        return dialog;
    }
}
