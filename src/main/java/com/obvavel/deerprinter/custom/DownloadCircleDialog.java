/*
 * Shows a non-cancellable dialog with a circular progress view and a message line. setProgress and
 * setMsg write to views looked up in onCreate, so they work only once the dialog has been created,
 * for example by show().
 */
package com.obvavel.deerprinter.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.obvavel.deerprinter.R;

public class DownloadCircleDialog extends Dialog {
    DownloadCircleView circleView;
    TextView tvMsg;

    public DownloadCircleDialog(Context context) {
        super(context, R.style.Theme_Ios_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_circle_dialog_layout);
        setCancelable(false);
        circleView = findViewById(R.id.circle_view);
        tvMsg = findViewById(R.id.tv_msg);
    }

    public void setProgress(int pro) {
        circleView.setProgress(pro);
    }

    public void setMsg(String content) {
        tvMsg.setText(content);
    }
}
