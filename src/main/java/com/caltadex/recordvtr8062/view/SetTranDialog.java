/*
 * Shows a non-cancelable dialog with a recording toggle and a translation toggle, each beside a
 * language label, and reports the choices through LangCallBack. Tapping a toggle flips isRecCheck
 * or isTranCheck and swaps the ic_on and ic_off icons. Tapping a language row calls onLangClick
 * with 0 or 1. The label texts set through setRecText and setTranText are what OK reports back. OK
 * passes both texts and both flags to onSureClick and then closes the dialog, which is the
 * dialog's only way of closing itself.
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

public class SetTranDialog extends Dialog implements View.OnClickListener{

    ImageView tranCheck;
    ImageView recCheck;
    TextView recLang;
    TextView tranLang;
    TextView tvOk;
    TextView tvTitle;

    private boolean isTranCheck = false;
    private boolean isRecCheck = false;
    private LangCallBack langCallBack;
    private Context context;
    private Window mWindow;

    RelativeLayout recLayout;
    LinearLayout tranLayout;
    RelativeLayout recCheckLayout;

    /**
     * Holds the row last passed to onLangClick, 0 for the recording row and 1 for the translation
     * row.
     */
    int type = 0;

    public SetTranDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tran_dialog);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        mWindow = getWindow();
        // The width is 80% of the default display width, so a 1080-pixel display gives 864.
        mWindow.getAttributes().width = (int) (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth() * 0.8);
        initViews();
    }

    public void setTranText(String text){
        tranLang.setText(text);
    }

    public void setRecText(String text){
        recLang.setText(text);
    }

    /**
     * Unlike a tap on the recording toggle, these setters enforce no exclusivity, so both flags
     * can be set true together.
     */
    public void setTranCheck(boolean isTranCheck){
        this.isTranCheck = isTranCheck;
        if (isTranCheck){
            tranCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_on));
        }else {
            tranCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_off));
        }
    }

    public void setRecCheck(boolean isRecCheck){
        this.isRecCheck = isRecCheck;
        if (isRecCheck){
            recCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_on));
        }else {
            recCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_off));
        }
    }



    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        recLang = findViewById(R.id.rec_lang);
        tranCheck = findViewById(R.id.tran_check);
        recCheck = findViewById(R.id.rec_check);
        tranLang = findViewById(R.id.tran_lang);
        tvOk = findViewById(R.id.tv_ok);
        recCheckLayout = findViewById(R.id.recCheckLayout);
        recLayout = findViewById(R.id.rec_layout);
        tranLayout = findViewById(R.id.tran_layout);

        tvOk.setOnClickListener(this);
        recCheck.setOnClickListener(this);
        recLayout.setOnClickListener(this);
        tranCheck.setOnClickListener(this);
        tranLayout.setOnClickListener(this);
    }

    /**
     * @param title
     * @param showRecCheck true:展示录音选择
     *                     false：隐藏录音选择
     */
    public void showDialog(String title, boolean showRecCheck, LangCallBack langCallBack) {
        tvTitle.setText(title);
        // Hiding the row does not clear isRecCheck, so a value set earlier is still reported by
        // onSureClick.
        if (showRecCheck){
            recCheckLayout.setVisibility(View.VISIBLE);
        }else {
            recCheckLayout.setVisibility(View.GONE);
        }
        // The callback is stored only here, so showDialog must run before OK or a language row is
        // tapped.
        this.langCallBack = langCallBack;
        show();
    }

    public void dismissDialog(){
        if (isShowing()){
            dismiss();
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok){
            langCallBack.onSureClick(recLang.getText().toString(),
                    tranLang.getText().toString(),isRecCheck,isTranCheck);
            dismiss();
        }else if (v.getId() == R.id.rec_check){
            // Turning recording on also turns translation off, but not the reverse. Starting with
            // rec off and tran on, a tap here gives rec on and tran off, and a later tap on the
            // translation toggle turns tran on while rec stays on.
            if (isRecCheck){
                isRecCheck = false;
                recCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_off));
            }else {
                isRecCheck = true;
                recCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_on));
                if (isTranCheck){
                    isTranCheck = false;
                    tranCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_off));
                }
            }
        }else if (v.getId() == R.id.rec_layout){
            type = 0;
            langCallBack.onLangClick(type);
        }else if (v.getId() == R.id.tran_check){
            if (isTranCheck){
                isTranCheck = false;
                tranCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_off));
            }else {
                isTranCheck = true;
                tranCheck.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_on));
            }
        }else if (v.getId() == R.id.tran_layout){
            // The translation row asks for a language only while translation is on. When it is
            // off, the tap does nothing.
            if (isTranCheck){
                type = 1;
                langCallBack.onLangClick(type);
            }
        }
    }

    public interface LangCallBack {

        void onSureClick(String rec,String tran,boolean isRec,boolean isTran);

        void onLangClick(int type);
    }
}
