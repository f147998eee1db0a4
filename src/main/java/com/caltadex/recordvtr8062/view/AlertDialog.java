/*
 * Wraps a platform Dialog sized to 85% of the screen width. Setters only record the title, message
 * and button settings, and layoutAndShow applies them to the views on each show() or showInput().
 * After applying them it clears the button flags, so buttons must be set again before every
 * display. Both buttons go through runThenDismiss, which runs the stored listener and then closes
 * the dialog unless showCount shows that it was displayed again. The Dialog is built lazily by
 * ensureBuilt on the first call that needs it.
 */
package com.caltadex.recordvtr8062.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;

/**
 * 本项目自己的提示对话框（与 Android 的 AlertDialog 同名，不是它）：标题、内容、可选输入框、
 * 一个或两个按钮。同一个实例可反复使用。
 * <ul>
 * <li>点按钮：先执行该按钮的监听，再关闭对话框（回调里又 show 了的话就不关）。</li>
 * <li>“取消”按钮只有在上次 show 之后调用过 setNegativeButton 才显示。</li>
 * <li>上次 show 之后没设过“确定”按钮时，显示一个只关闭对话框的“确定”。</li>
 * <li>标题为空则不显示标题；标题保留到下次 setTitle。</li>
 * </ul>
 */
public class AlertDialog {

    private final Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private TextView txtMsg;
    private EditText editInput;
    private TextView btnNeg;
    private TextView btnPos;
    private View btnLine;

    private String title = "";
    private String msg = "";
    private String posText;
    private View.OnClickListener posListener;
    private String negText;
    private View.OnClickListener negListener;
    private boolean showPosBtn = false;
    private boolean showNegBtn = false;
    /** 每次显示加一；按钮回调里又显示了的话，回调后不关闭 */
    private int showCount = 0;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_alert_dialog, null);
        txtTitle = view.findViewById(R.id.alert_title);
        txtMsg = view.findViewById(R.id.alert_msg);
        editInput = view.findViewById(R.id.alert_input);
        btnNeg = view.findViewById(R.id.alert_neg);
        btnPos = view.findViewById(R.id.alert_pos);
        btnLine = view.findViewById(R.id.alert_btn_line);
        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runThenDismiss(posListener, v);
            }
        });
        btnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runThenDismiss(negListener, v);
            }
        });

        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Width is 85% of the screen, truncated to whole pixels, e.g. 1080 px gives 918 px; the
        // height stays as the layout measures it.
        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
        dialog.getWindow().setAttributes(lp);
        return this;
    }

    public AlertDialog setTitle(String title) {
        // The value is only stored; the title view is updated at the next show, where an empty
        // value hides it.
        this.title = title == null ? "" : title;
        return this;
    }

    public AlertDialog setMsg(String msg) {
        this.msg = msg == null ? "" : msg;
        return this;
    }

    public AlertDialog setCancelable(boolean cancel) {
        // Needs the Dialog itself, so it builds it here, unlike setTitle and setMsg, which only
        // store values.
        ensureBuilt();
        dialog.setCancelable(cancel);
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        showPosBtn = true;
        posText = text;
        posListener = listener;
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        showNegBtn = true;
        negText = text;
        negListener = listener;
        return this;
    }

    /**
     * 显示提示（无输入框）。
     */
    public void show() {
        ensureBuilt();
        // Hides an input field left visible by an earlier showInput, since the same views are
        // reused between calls.
        editInput.setVisibility(View.GONE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        layoutAndShow();
    }

    /**
     * 显示带输入框的对话框；“确定”把输入的文字交给 callBack，“取消”只关闭。
     */
    public void showInput(String msg, InputCallBack callBack) {
        showInput(msg, null, callBack);
    }

    /**
     * @param hint 输入框为空时的提示文字
     */
    public void showInput(String msg, String hint, final InputCallBack callBack) {
        ensureBuilt();
        // Overwrites any message set before; the title from setTitle is kept.
        setMsg(msg);
        // Cleared on every call so text typed into a previous input dialog does not reappear.
        editInput.setText("");
        editInput.setHint(hint == null ? "" : hint);
        editInput.setVisibility(View.VISIBLE);
        setPositiveButton(context.getString(R.string.views_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the callback runs; runThenDismiss closes the
                // dialog after it returns.
                hideSoftInput();
                if (callBack != null) {
                    // The text is read when the button is pressed and trimmed, so "  abc " arrives
                    // as "abc".
                    callBack.onEnsure(editInput.getText().toString().trim());
                }
            }
        });
        setNegativeButton(context.getString(R.string.views_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
            }
        });
        editInput.requestFocus();
        // Asks for the soft keyboard when the window gains focus, while plain show() asks for it
        // to stay hidden.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        layoutAndShow();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
    }

    private void ensureBuilt() {
        if (dialog == null) {
            builder();
        }
    }

    private void layoutAndShow() {
        if (TextUtils.isEmpty(title)) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(title);
            txtTitle.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(msg)) {
            txtMsg.setVisibility(View.GONE);
        } else {
            txtMsg.setText(msg);
            txtMsg.setVisibility(View.VISIBLE);
        }
        // Without a fresh setPositiveButton, the old text and listener are dropped, so the button
        // shows the default OK text and a click only closes the dialog.
        if (!showPosBtn) {
            // 没设“确定”：只关闭对话框
            posText = null;
            posListener = null;
        }
        btnPos.setText(TextUtils.isEmpty(posText) ? context.getString(R.string.views_ok) : posText);
        if (showNegBtn) {
            btnNeg.setText(TextUtils.isEmpty(negText) ? context.getString(R.string.views_cancel) : negText);
            btnNeg.setVisibility(View.VISIBLE);
            btnLine.setVisibility(View.VISIBLE);
        } else {
            // The listener is cleared while the button is hidden; the old text is unused until
            // setNegativeButton sets a new one.
            negListener = null;
            btnNeg.setVisibility(View.GONE);
            btnLine.setVisibility(View.GONE);
        }
        // 按钮要在下次显示前重新设置
        showPosBtn = false;
        showNegBtn = false;
        // Counted before dialog.show() so runThenDismiss can tell that a button callback displayed
        // the dialog again.
        showCount++;
        dialog.show();
    }

    private void runThenDismiss(View.OnClickListener listener, View v) {
        int before = showCount;
        if (listener != null) {
            listener.onClick(v);
        }
        // An unchanged count means the listener did not show the dialog again, so it is closed;
        // dismiss() checks isShowing itself.
        if (showCount == before) {
            dismiss();
        }
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editInput.getWindowToken(), 0);
        }
    }
}
