/*
 * Extends EditText so that a clear icon in the right compound-drawable slot appears only while the
 * field has focus and text, and tapping the icon area empties the field. The text watcher and
 * onFocusChanged both recompute the icon's visibility, and onTouchEvent checks that same slot to
 * see whether the icon is shown.
 */
package com.caltadex.recordvtr8062.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.caltadex.recordvtr8062.R;

/**
 * 右侧带清除图标的输入框：有焦点且有文字时显示图标，点图标清空文字。
 * 布局里给了 drawableRight 就用它，否则用 ic_clear。
 */
public class ClearEditText extends EditText {

    private Drawable clearDrawable;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable right = getCompoundDrawables()[2];
        clearDrawable = right != null ? right : context.getResources().getDrawable(R.drawable.ic_clear);
        int max = (int) (24 * context.getResources().getDisplayMetrics().density);
        // Each side is capped at 24 dp, e.g. 72 px at density 3; a drawable with no intrinsic size
        // gets the cap.
        int w = clearDrawable.getIntrinsicWidth() > 0 ? Math.min(clearDrawable.getIntrinsicWidth(), max) : max;
        int h = clearDrawable.getIntrinsicHeight() > 0 ? Math.min(clearDrawable.getIntrinsicHeight(), max) : max;
        clearDrawable.setBounds(0, 0, w, h);
        setClearIconVisible(false);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setClearIconVisible(hasFocus() && s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 显示或隐藏右侧的清除图标。
     */
    public void setClearIconVisible(boolean visible) {
        Drawable[] d = getCompoundDrawables();
        // setCompoundDrawables uses the bounds set in the constructor; the left, top and bottom
        // drawables are kept as they are.
        setCompoundDrawables(d[0], d[1], visible ? clearDrawable : null, d[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setClearIconVisible(focused && length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The right slot is null while the icon is hidden, so taps in that area then do nothing
        // special.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            int right = getWidth() - getPaddingRight();
            // The hit area runs from the icon's left edge, minus the drawable padding, to the
            // view's right edge, including the right padding.
            int left = right - clearDrawable.getBounds().width() - getCompoundDrawablePadding();
            if (event.getX() >= left && event.getX() <= getWidth()) {
                setText("");
            }
        }
        // After clearing, the event still goes to EditText, so normal cursor and focus handling
        // continues.
        return super.onTouchEvent(event);
    }
}
