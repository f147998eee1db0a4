/*
 * Draws a speaker icon with three arcs and drives text-to-speech through SpeakManager, mapping its
 * callbacks onto an IDLE, WAITING or PLAYING state. setHornClick either starts speech with a new
 * callback object stored in current or, when not idle, stops it. onMain moves callbacks to the
 * main thread, and apply drops any that do not come from current. setState starts or cancels the
 * frame Runnable that cycles how many arcs are lit, and attaching or detaching the view resumes or
 * cancels that Runnable.
 */
package com.caltadex.recordvtr8062.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.google.SpeakManager;

/**
 * 朗读按钮：画一个喇叭和三道声波。
 * setHornClick()：空闲时用 SpeakManager 朗读 setTxt 的文字（语言为 setLang 给的 tran_lang_value 序号），
 * 朗读中（等待合成或正在播放）再调用则停止。朗读中声波一道一道地亮起（蓝色），结束后恢复。
 * 只在主线程调用；SpeakManager 的回调在别的线程来也会转到主线程。
 */
public class HornView extends View {

    private static final int IDLE = 0;
    private static final int WAITING = 1;
    private static final int PLAYING = 2;
    /**
     * The number of arcs drawn, which is also the upper bound of lit.
     */
    private static final int WAVES = 3;
    private static final int FRAME_MS = 300;

    /**
     * Bound to the main looper so animation frames and posted callbacks run on the UI thread,
     * whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path body = new Path();
    private final RectF arc = new RectF();
    private final int idleColor;
    private final int activeColor;
    private final int faintColor;

    private int state = IDLE;
    private int lang = 0;
    private String txt = "";
    /** 亮着的声波道数（1..3） */
    private int lit = WAVES;
    /** 当前这次朗读的回调；之前几次朗读迟到的回调不予理会 */
    private SpeakManager.SpeakCallBack current;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (state == IDLE) {
                return;
            }
            // Cycles through 1, 2, 3, 1; e.g. lit 3 gives 3 % 3 + 1 = 1.
            lit = lit % WAVES + 1;
            invalidate();
            // Reposts itself every 300 ms until the state returns to IDLE or setState or
            // onDetachedFromWindow removes it.
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public HornView(Context context, AttributeSet attrs) {
        super(context, attrs);
        idleColor = context.getResources().getColor(R.color.edit_bg);
        activeColor = context.getResources().getColor(R.color.blue_color);
        faintColor = context.getResources().getColor(R.color.main_bg_color2);
        bodyPaint.setStyle(Paint.Style.FILL);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
    }

    /**
     * @param lang tran_lang_value 中的序号
     */
    public void setLang(int lang) {
        this.lang = lang;
    }

    public void setTxt(String txt) {
        this.txt = txt == null ? "" : txt;
    }

    /**
     * 空闲 → 开始朗读；朗读中 → 停止。
     */
    public void setHornClick() {
        if (state != IDLE) {
            stop();
            return;
        }
        if (TextUtils.isEmpty(txt)) {
            return;
        }
        SpeakManager.SpeakCallBack callBack = new SpeakManager.SpeakCallBack() {
            @Override
            public void onStart() {
                onMain(this, WAITING);
            }

            @Override
            public void onPlaying() {
                onMain(this, PLAYING);
            }

            @Override
            public void onStop(String reason) {
                onMain(this, IDLE);
            }
        };
        // Set before speak() so that a callback fired during that call already matches current.
        current = callBack;
        setState(WAITING);
        SpeakManager.getInstance().speak(txt, lang, callBack);
    }

    /**
     * 停止本控件发起的朗读并恢复静止的喇叭；没在朗读时什么也不做。
     */
    public void stop() {
        if (current == null && state == IDLE) {
            return;
        }
        // Clearing current first makes any callback still arriving from the stopped speech fail
        // the check in apply.
        current = null;
        setState(IDLE);
        SpeakManager.getInstance().stop();
    }

    private void onMain(final SpeakManager.SpeakCallBack from, final int newState) {
        // On the main thread the change applies at once; otherwise it is posted through the
        // main-looper handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply(from, newState);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    apply(from, newState);
                }
            });
        }
    }

    private void apply(SpeakManager.SpeakCallBack from, int newState) {
        if (from != current) {
            return;
        }
        if (newState == IDLE) {
            // The finished callback is forgotten, so a later stop() finds nothing to stop while
            // the state is also idle.
            current = null;
        }
        setState(newState);
    }

    private void setState(int newState) {
        boolean wasIdle = state == IDLE;
        state = newState;
        if (newState == IDLE) {
            handler.removeCallbacks(frame);
            // When idle, all three arcs are drawn, in the idle color.
            lit = WAVES;
        } else if (wasIdle) {
            lit = 1;
            handler.removeCallbacks(frame);
            handler.postDelayed(frame, FRAME_MS);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int def = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(def, widthMeasureSpec), resolveSize(def, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float s = Math.min(w, h);
        if (s <= 0) {
            return;
        }
        // Drawing happens in a centered square of side s, the smaller content dimension.
        float left = getPaddingLeft() + (w - s) / 2f;
        float top = getPaddingTop() + (h - s) / 2f;
        float cy = top + s / 2f;
        boolean active = state != IDLE;

        // 喇叭：左边一个小方块，接一个向右张开的喇叭口
        bodyPaint.setColor(active ? activeColor : idleColor);
        body.reset();
        body.moveTo(left + s * 0.08f, cy - s * 0.12f);
        body.lineTo(left + s * 0.24f, cy - s * 0.12f);
        body.lineTo(left + s * 0.44f, cy - s * 0.30f);
        body.lineTo(left + s * 0.44f, cy + s * 0.30f);
        body.lineTo(left + s * 0.24f, cy + s * 0.12f);
        body.lineTo(left + s * 0.08f, cy + s * 0.12f);
        body.close();
        canvas.drawPath(body, bodyPaint);

        // 声波：三道同心圆弧
        wavePaint.setStrokeWidth(Math.max(1f, s * 0.06f));
        // The arcs are centered on the horn's mouth at 0.44 s with radii of 0.15, 0.30 and 0.45 s,
        // so the outermost reaches 0.89 s, inside the square; each spans 90 degrees facing right.
        float cx = left + s * 0.44f;
        for (int i = 1; i <= WAVES; i++) {
            float r = s * 0.15f * i;
            arc.set(cx - r, cy - r, cx + r, cy + r);
            if (active) {
                // Arcs up to lit take the active color and the rest the faint color.
                wavePaint.setColor(i <= lit ? activeColor : faintColor);
            } else {
                wavePaint.setColor(idleColor);
            }
            canvas.drawArc(arc, -45f, 90f, false, wavePaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removes posted frames, so a view reattached while still speaking restarts its
        // animation here.
        if (state != IDLE) {
            handler.removeCallbacks(frame);
            handler.postDelayed(frame, FRAME_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(frame);
        super.onDetachedFromWindow();
    }
}
