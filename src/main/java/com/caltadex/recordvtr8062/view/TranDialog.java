/*
 * Shows a fixed dialog with a recognition language row and a translation language row. Tapping a
 * row reports 0 or 1 through LangCallBack.onLangClick, and the caller writes the chosen names back
 * with setRecText and setTranText. The OK button hands both displayed texts to onSureClick and
 * closes the dialog.
 */
package com.caltadex.recordvtr8062.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;

public class TranDialog extends Dialog implements View.OnClickListener {

    private Window mWindow;


    private Context context;
    TextView tvTitle;

    TextView recLang;
    ImageView recCheck;


    TextView tranLang;
    ImageView tranCheck;
    TextView tvOk;
    RelativeLayout recCheckLayout, tranCheckLayout, recLayout;
    LinearLayout tranLayout;

    private LangCallBack langCallBack;

    /**
     * Records which row was tapped last, 0 for the recognition row and 1 for the translation row;
     * it is only assigned and then passed straight to onLangClick.
     */
    int type = 0;//0 点击rec_layout  1 点击tran_layout

    public interface LangCallBack {
        void onSureClick(String recStr, String tranStr);

        void onLangClick(int type);
    }

    /**
     * The text set here is exactly what the OK button later reads back and reports, so it must be
     * called after the user picks a language.
     */
    public void setTranText(String tranStr) {
        this.tranLang.setText(tranStr);
    }

    public void setRecText(String recStr) {
        this.recLang.setText(recStr);
    }

    public TranDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tran_dialog);
        // With both of these off, neither an outside touch nor the back key closes the dialog,
        // leaving OK or an explicit dismissal as the way out.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        mWindow = getWindow();
        // Eighty percent of the default display width in pixels, truncated to an int; a
        // 1080-pixel-wide display gives 864.
        int width = (int) (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() * 0.8);
        mWindow.getAttributes().width = width;
        initViews();

    }

    private void initViews() {


        tvTitle = findViewById(R.id.tv_title);

        recLang = findViewById(R.id.rec_lang);
        tranCheck = findViewById(R.id.tran_check);

        recCheck = findViewById(R.id.rec_check);


        tranLang = findViewById(R.id.tran_lang);

        tvOk = findViewById(R.id.tv_ok);

        recCheckLayout = findViewById(R.id.recCheckLayout);
        tranCheckLayout = findViewById(R.id.tranCheckLayout);

        recLayout = findViewById(R.id.rec_layout);
        tranLayout = findViewById(R.id.tran_layout);


        tvOk.setOnClickListener(this);
        recCheck.setOnClickListener(this);
        recLayout.setOnClickListener(this);
        tranCheck.setOnClickListener(this);
        tranLayout.setOnClickListener(this);

    }

    public void showDialog(String title, LangCallBack callBack) {
        tvTitle.setText(title);


        // Both check layouts are hidden on every show, whatever state a previous show left them
        // in.
        recCheckLayout.setVisibility(View.GONE);
        tranCheckLayout.setVisibility(View.GONE);


        // The branches in onClick that call langCallBack do no null check, so showDialog must
        // supply a callback before the dialog is used.
        this.langCallBack = callBack;
        show();


    }

    public void dismissDialog() {
        if (isShowing()) {
            dismiss();

        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {//确定
            // Sends whatever the two TextViews show at this moment, not the last value passed
            // through onLangClick.
            langCallBack.onSureClick(recLang.getText().toString(), tranLang.getText().toString());
            dismiss();
        } else if (v.getId() == R.id.rec_layout) {
            type = 0;
            langCallBack.onLangClick(type);
        } else if (v.getId() == R.id.tran_layout) {
            type = 1;
            langCallBack.onLangClick(type);
        }
    }


}
