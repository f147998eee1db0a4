/*
 * Wraps a modal, title-less Dialog that shows a message in a FadeInTextView while work runs. Back
 * presses and outside taps cannot close it unless setCancel enables that. The text animation is
 * stopped before it is restarted and before the dialog closes.
 */
package com.caltadex.recordvtr8062.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.view.loadText.FadeInTextView;

public class LoadingDialog {

    private Dialog loadingDialog;
    private View contentView;
    private FadeInTextView loadText;
    private Context context;

    public LoadingDialog(Context context) {
        this.context = context;
        loadingDialog = new Dialog(context, R.style.loading_dialog);
        contentView = View.inflate(context, R.layout.loading_dialog, null);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(contentView);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadText = contentView.findViewById(R.id.tv_dialog_wait);
    }

    public void setCancel(boolean cancelable) {
        loadingDialog.setCancelable(cancelable);
    }

    /**
     * Changes the text of an open dialog and restarts the animation from the start, stopping a
     * running one first.
     */
    public void setLoadText(String text) {
        loadText.setTextString(text + ".", "...");
        if (loadText.isLoading()) {
            loadText.stopFadeInAnimation();
        }
        loadText.startFadeInAnimation();
    }

    public void showLoading(String text) {
        // Closing any open instance first stops its animation, so a repeated call starts over with
        // the new text.
        dismiss();
        loadText.setTextString(text + ".", "...");
        loadingDialog.show();
        if (loadText.isLoading()) {
            loadText.stopFadeInAnimation();
        }
        loadText.startFadeInAnimation();
    }

    public boolean isShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    public void dismiss() {
        // Also stops the animation; calling it when nothing is shown does nothing.
        if (loadingDialog == null) {
            return;
        }
        if (isShowing()) {
            if (loadText.isLoading()) {
                loadText.stopFadeInAnimation();
            }
            loadingDialog.dismiss();
        }
    }
}
