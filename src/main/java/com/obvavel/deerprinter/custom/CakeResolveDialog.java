package com.obvavel.deerprinter.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks the user to resolve something in the system settings: the message, "去设置" (dismisses and
 * calls the listener) and "取消" (only dismisses). Built in code, so it needs no layout.
 */
public class CakeResolveDialog extends AlertDialog {

    public interface OnOkListener {
        void onOkClick();
    }

    public CakeResolveDialog(Context context, String message, final OnOkListener listener) {
        super(context);
        setTitle("提示");
        setMessage(message);
        setButton(BUTTON_POSITIVE, "去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (listener != null) {
                    listener.onOkClick();
                }
            }
        });
        setButton(BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }
}
