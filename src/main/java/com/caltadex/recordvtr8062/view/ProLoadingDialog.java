/*
 * Wraps a plain Dialog that holds a progress bar and a fading text line, and drives both from one
 * object. The dialog starts out not cancelable by the back key or by an outside touch. showDialog
 * resets it and restarts the animation, while dismiss stops the animation and zeroes progress
 * before closing, so each showing begins from zero.
 */
package com.caltadex.recordvtr8062.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.view.loadText.FadeInTextView;

public class ProLoadingDialog {
    private CircleProgressBar progressBar;
    private FadeInTextView loadText;
    private Dialog loadingDialog;
    private Context context;
    Window mWindow;
    private View contentView;


    public ProLoadingDialog(Context context) {
        this.context = context;
        // 首先得到整个View
        loadingDialog = new Dialog(context, R.style.loading_dialog);
        contentView = View.inflate(context, R.layout.pro_loading_dialog, null);
        // This has to come before setContentView a few lines below, or Android throws.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWindow = loadingDialog.getWindow();
        loadingDialog.setContentView(contentView);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);


        progressBar = contentView.findViewById(R.id.progressBar);
        loadText = contentView.findViewById(R.id.tv_dialog_wait);

    }

    /**
     * 更新进度条
     *
     * @param progress 当前进度值
     */
    public void setProgress(long progress) {
        progressBar.setProgress(progress);
    }

    /**
     * 进度条的最大值，以此来计算百分比
     *
     * @param maxProgress 目标进度值。
     */
    public void setProMax(long maxProgress) {
        progressBar.setMax(maxProgress);

    }

    /**
     * @param isCancle 是否可取消。
     */
    public void setCancel(boolean isCancle) {
        // This changes only back-key cancelling, and outside touches stay disabled from the
        // constructor.
        loadingDialog.setCancelable(isCancle);
    }

    /**
     * @param str_msg 提示信息。
     */
    public void showDialog(String str_msg) {
        // Closing first runs the same reset as dismiss, so calling showDialog while it is already
        // showing restarts from a zero bar instead of stacking.
        dismiss();
        progressBar.setProgress(0);
        // One '.' is appended to the message, so "Loading" becomes "Loading.", and "..." is passed
        // as the second argument.
        loadText.setTextString(str_msg + '.', "...");
        loadingDialog.show();
        // An animation still marked as running is stopped first, so the start on the next line
        // always begins from a stopped state.
        if (loadText.isLoading()) {
            loadText.stopFadeInAnimation();
        }
        loadText.startFadeInAnimation();
    }


    /**
     * @return 是否显示 true or false。
     */
    public boolean isShowing() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return true;
        } else
            return false;
    }

    /**
     * 停止动画、重置进度并关闭对话框
     */
    public void dismiss() {
        if (loadingDialog == null) return;
        // Nothing is reset while the dialog is hidden, so progress set in that state stays until
        // the next showDialog zeroes it.
        if (isShowing() == true) {
            if (loadText.isLoading()) {
                loadText.stopFadeInAnimation();
            }
            progressBar.setProgress(0);
            loadingDialog.dismiss();
        }
    }
}
