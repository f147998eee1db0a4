/*
 * Shows a two-item bar pinned to the bottom of the screen as a Dialog built once in the
 * constructor. Both items pass a fixed index to the listener from the latest showDialog call. The
 * bar never closes itself, so the caller pairs showDialog with dismissDialog.
 */
package com.caltadex.recordvtr8062.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;

/**
 * 文件列表编辑时贴在屏幕底部的操作条：[删除, 取消]，点一项回调 onPopItemClick(序号)，
 * 0 = 删除，1 = 取消。操作条本身不关闭，由调用者 dismissDialog。
 * 它不是模态的：不变暗、不拿焦点，条外的触摸照常交给后面的界面（列表行、标题栏的全选/取消仍可点），
 * 点条外也不会关闭它；返回键也交给后面的界面。
 */
public class BottomDialog2 {

    private final Dialog dialog;
    private OnClickListener listener;

    public BottomDialog2(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_bottom_dialog2, null);
        TextView delete = view.findViewById(R.id.bottom_delete);
        TextView cancel = view.findViewById(R.id.bottom_cancel);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItem(0);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItem(1);
            }
        });

        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Neither the back key nor an outside tap can cancel it; only dismissDialog closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        // Removes the dim layer. NOT_TOUCH_MODAL passes touches outside the window to the windows
        // behind it, and NOT_FOCUSABLE leaves key focus, including the back key, with the screen
        // underneath.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0f;
        window.setAttributes(lp);
    }

    /**
     * 显示操作条（已显示则只换监听）。
     */
    public void showDialog(OnClickListener listener) {
        // Replaced even while showing, so a second call only swaps the listener and does not show
        // the dialog twice.
        this.listener = listener;
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 关闭操作条；未显示时什么也不做。
     */
    public void dismissDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void onItem(int index) {
        // Clicks made before any showDialog call, or with a null listener, are ignored.
        OnClickListener l = listener;
        if (l != null) {
            l.onPopItemClick(index);
        }
    }

    public interface OnClickListener {
        /**
         * @param index 0 = 删除，1 = 取消
         */
        void onPopItemClick(int index);
    }
}
