/*
 * Shows a title-less styled dialog with a title and three choice rows plus a cancel row.
 * showDialog stores the listener, shows the title and opens the dialog. A tap on a choice row
 * reports its number through OnDialogItemClickListener and then closes, while cancel closes
 * without a report.
 */
package com.caltadex.recordvtr8062.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.tool.Constant;

public class MyDialog extends Dialog implements View.OnClickListener {

    Context context;
    private LinearLayout lLayout_content;
    private TextView txt_title, txt_cancel, txt_rec, txt_tran, txt_all;
    private Display display;
    /**
     * Replaced on each showDialog call, so only the latest caller gets the choice.
     */
    OnDialogItemClickListener onDialogItemClick;

    public MyDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        setContentView(R.layout.view_dialog);
        // The width is 80% of Constant.width, which must be set before this dialog is built or
        // the width will be 0.
        getWindow().getAttributes().width = (int) ((Constant.width) * 0.8);
        lLayout_content = findViewById(R.id.lLayout_content);
        txt_title = findViewById(R.id.txt_title);
        txt_cancel = findViewById(R.id.txt_cancel);
        txt_rec = findViewById(R.id.rec_line);
        txt_tran = findViewById(R.id.tran_line);
        txt_all = findViewById(R.id.all_line);
        txt_cancel.setOnClickListener(this);
        txt_rec.setOnClickListener(this);
        txt_tran.setOnClickListener(this);
        txt_all.setOnClickListener(this);
    }

    public void showDialog(String title, OnDialogItemClickListener onDialogItemClick) {
        this.onDialogItemClick = onDialogItemClick;
        txt_title.setVisibility(View.VISIBLE);
        txt_title.setText(title);
        show();
    }

    /**
     * Closes through Dialog.dismiss; every row click ends here.
     */
    public void disDialog() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Choices map to fixed numbers: rec_line is 1, tran_line is 2, all_line is 3; the listener
        // runs before the dialog closes.
        switch (v.getId()) {
            case R.id.rec_line:
                onDialogItemClick.onDialogItemClick(1);
                disDialog();
                break;
            case R.id.tran_line:
                onDialogItemClick.onDialogItemClick(2);
                disDialog();
                break;
            case R.id.all_line:
                onDialogItemClick.onDialogItemClick(3);
                disDialog();
                break;
            case R.id.txt_cancel:
                disDialog();
                break;
        }
    }

    public interface OnDialogItemClickListener {
        /**
         * choose is 1, 2 or 3 as set in onClick; cancelling produces no call.
         */
        void onDialogItemClick(int choose);
    }
}
