/*
 * Draws a circular progress ring in a square view, with an integer percent centered inside, both
 * derived from the max and progress fields. The setters store into volatile fields and call
 * postInvalidate, so they can run on a worker thread while onDraw reads each field once on the UI
 * thread.
 */
package com.caltadex.recordvtr8062.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.caltadex.recordvtr8062.R;

/**
 * 环形进度条：灰色底环上按 progress / max 画一段蓝色圆弧（从 12 点钟方向顺时针），中间写百分比。
 * setProgress / setMax 可在任意线程调用。
 */
public class CircleProgressBar extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float density;

    private volatile long max = 100;
    private volatile long progress = 0;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(context.getResources().getColor(R.color.main_bg_color2));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(context.getResources().getColor(R.color.blue_color));
        textPaint.setColor(context.getResources().getColor(R.color.blue_color));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 目标值（100%）；不大于 0 时按 100 计。
     */
    public void setMax(long max) {
        // Falling back to 100 for non-positive values also keeps the divisions in getPercent and
        // onDraw from dividing by zero.
        this.max = max > 0 ? max : 100;
        postInvalidate();
    }

    /**
     * 当前值，限制在 0 到 max 之间。
     */
    public void setProgress(long progress) {
        // Only negative values are corrected here; values above max are capped by Math.min
        // wherever progress is read.
        this.progress = progress < 0 ? 0 : progress;
        postInvalidate();
    }

    /**
     * 0 到 100 的整数百分比。
     */
    private int getPercent() {
        long m = max;
        long p = Math.min(progress, m);
        // Integer division truncates, e.g. 199 of 200 gives 99, so 100% appears only when progress
        // reaches max.
        return (int) (p * 100 / m);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default side is 64 dp, e.g. 128 px at density 2; the smaller resolved side is used
        // for both dimensions to keep the view square.
        int def = (int) (64 * density);
        int w = resolveSize(def, widthMeasureSpec);
        int h = resolveSize(def, heightMeasureSpec);
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        if (size <= 0) {
            return;
        }
        // The stroke is a twelfth of the side but at least 2 px, and the radius subtracts it so
        // the whole stroke stays inside; e.g. side 120 gives stroke 10 and radius 55.
        float stroke = Math.max(2f, size / 12f);
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float r = (size - stroke) / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawOval(oval, ringPaint);
        long m = max;
        long p = Math.min(progress, m);
        // Starting at -90 degrees puts the arc's origin at 12 o'clock; e.g. 50 of 200 sweeps 90
        // degrees clockwise.
        float sweep = 360f * p / m;
        if (sweep > 0) {
            canvas.drawArc(oval, -90f, sweep, false, arcPaint);
        }
        textPaint.setTextSize(size / 4.5f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifting the baseline by half of ascent plus descent centers the glyphs vertically on
        // cy.
        canvas.drawText(getPercent() + "%", cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
    }
}
