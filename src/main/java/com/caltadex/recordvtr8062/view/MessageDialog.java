/*
 * Builds one dialog in the constructor and reuses it for every show call, offering confirm-only,
 * confirm-and-cancel and text-input forms. The short overloads funnel into the six-argument show,
 * filling in no-op listeners and fixed button texts.
 */
package com.caltadex.recordvtr8062.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

public class MessageDialog {
    private Context mContext;
    private AlertDialog mDialog;

    public MessageDialog(Context context) {
        this.mContext = context;
        mDialog = new AlertDialog(mContext).builder();
    }

    /**
     * When sureOnly is true no negative button is set, so only the confirm button is added for this
     * call.
     */
    public void show(String title, String msg, boolean cancelable, boolean sureOnly,
                     View.OnClickListener sureListener, View.OnClickListener cancelListener) {
        // An empty or null title skips setTitle rather than setting a blank one.
        if (!TextUtils.isEmpty(title))
            mDialog.setTitle(title);
        mDialog.setMsg(msg);
        mDialog.setCancelable(cancelable);
        mDialog.setPositiveButton("确定", sureListener);
        if (!sureOnly)
            mDialog.setNegativeButton("取消", cancelListener);
        mDialog.show();
    }

    /**
     * Input form, always cancelable; msg and the callback are handed to showInput.
     */
    public void show(String title, String msg,InputCallBack ensureCallBack){
        if (!TextUtils.isEmpty(title))
            mDialog.setTitle(title);
        mDialog.setCancelable(true);
        mDialog.showInput(msg,ensureCallBack);
    }

    /**
     * Same as the input form above, with a hint also passed to showInput.
     */
    public void show(String title, String msg,String hint,InputCallBack ensureCallBack){
        if (!TextUtils.isEmpty(title))
            mDialog.setTitle(title);
        mDialog.setCancelable(true);
        mDialog.showInput(msg,hint,ensureCallBack);
    }

    /**
     * Plain notice: cancelable, confirm button only, and both listeners do nothing.
     */
    public void show(String title, String msg) {
        show(title, msg, true, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * No title, with confirm and cancel buttons; only confirm runs caller code.
     */
    public void show(String msg, View.OnClickListener sureListener) {
        show("", msg, true, false, sureListener, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
