/*
 * Shows a fixed text followed by a tail whose characters fade in one after another, looping on a
 * main-thread Handler. showFrame builds a SpannableString in which each tail character gets the
 * base text color with an alpha computed from frame. The tick Runnable advances frame, wraps it
 * after the hold, and ends the loop when the displayed text no longer matches lastShown.
 */
package com.caltadex.recordvtr8062.view.loadText;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 加载提示文字：先显示正文，再把结尾（如 "..."）一个字一个字地淡入，循环播放直到停止。
 * 结尾的字在淡入前是透明的（占着位置），所以文字宽度在动画中不变。
 * 只在主线程使用。
 */
public class FadeInTextView extends TextView {

    /** 两帧之间的间隔（毫秒） */
    private static final int FRAME_MS = 50;
    /** 一个字从透明到不透明所用的帧数 */
    private static final int FADE_FRAMES = 6;
    /** 结尾全部出现后停留的帧数，然后重新开始 */
    private static final int HOLD_FRAMES = 8;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String text = "";
    private String tail = "";
    private boolean loading = false;
    private int frame = 0;
    /** 动画最后一次写入的文字；不同时说明调用者自己改了文字 */
    private String lastShown;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!loading) {
                return;
            }
            // 调用者在动画中自己 setText 了：动画到此为止，文字保持调用者写的
            if (lastShown != null && !lastShown.equals(getText().toString())) {
                loading = false;
                return;
            }
            frame++;
            // The cycle lasts the tail length times FADE_FRAMES plus HOLD_FRAMES; e.g. "..." runs
            // frames 0 to 26 and then restarts at 0, about 1.35 s at 50 ms per frame.
            if (frame > tail.length() * FADE_FRAMES + HOLD_FRAMES) {
                frame = 0;
            }
            showFrame();
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public FadeInTextView(Context context) {
        super(context);
    }

    public FadeInTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param text 一直显示的正文
     * @param tail 逐字淡入的结尾
     */
    public void setTextString(String text, String tail) {
        this.text = text == null ? "" : text;
        this.tail = tail == null ? "" : tail;
        frame = 0;
        // Redraws at once with the tail transparent and refreshes lastShown, so a running
        // animation continues with the new text instead of stopping.
        showFrame();
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * 从头开始播放（结尾全透明起步）。
     */
    public void startFadeInAnimation() {
        handler.removeCallbacks(tick);
        loading = true;
        frame = 0;
        showFrame();
        handler.postDelayed(tick, FRAME_MS);
    }

    /**
     * 停止动画，不改动当前显示的文字。
     */
    public void stopFadeInAnimation() {
        loading = false;
        handler.removeCallbacks(tick);
    }

    private void showFrame() {
        SpannableString s = new SpannableString(text + tail);
        int base = getCurrentTextColor();
        for (int i = 0; i < tail.length(); i++) {
            // Character i starts fading at frame 6i and is opaque at 6i + 6; e.g. the third dot is
            // transparent until frame 12 and fully shown at 18.
            int f = frame - i * FADE_FRAMES;
            float a = f <= 0 ? 0f : Math.min(1f, f / (float) FADE_FRAMES);
            // The alpha scales the base color's own alpha, so a half-transparent text color stays
            // half-transparent at its peak.
            int color = Color.argb(Math.round(Color.alpha(base) * a),
                    Color.red(base), Color.green(base), Color.blue(base));
            int at = text.length() + i;
            s.setSpan(new ForegroundColorSpan(color), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(s);
        // Stored as plain text, which the tick compares with getText() to notice a setText made by
        // the caller.
        lastShown = getText().toString();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the tick but leaves loading set, so reattaching resumes from the
        // current frame.
        if (loading) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, FRAME_MS);
        }
    }

    /**
     * 离开窗口（如对话框关闭）时暂停计时，不留下空转的回调；回到窗口时若仍在加载则继续。
     */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
