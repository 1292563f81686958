/*
 * A custom view that draws a light grey full ring, a coloured arc over it showing progress from 0
 * to 100 clockwise from the top, and two centred text lines. The setters clamp or null-check their
 * input and call invalidate. onDraw recomputes the ring from the current size and padding on every
 * draw. Stroke and text sizes are given in dp and scaled by the display density.
 */
package com.fenvidex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a ring whose arc shows the progress (0..100), with a big title
 * (e.g. "45%") in the centre and a smaller sub-title under it.
 */
public class CircularProgressBar extends View {

    private static final int MAX = 100;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();

    private int progress = 0;
    private String title = "";
    private String subTitle = "";

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = getResources().getDisplayMetrics().density;
        // 10 dp in pixels. onDraw shrinks the diameter by this width so the stroke, which is
        // centred on the path, stays inside the padded area.
        float strokeWidth = 10 * density;

        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(Color.LTGRAY);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));

        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(32 * density);
        titlePaint.setColor(Color.DKGRAY);

        subTitlePaint.setTextAlign(Paint.Align.CENTER);
        subTitlePaint.setTextSize(14 * density);
        subTitlePaint.setColor(Color.GRAY);
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, e.g. 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setTitle(String title) {
        this.title = (title == null) ? "" : title;
        invalidate();
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = (subTitle == null) ? "" : subTitle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float stroke = progressPaint.getStrokeWidth();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: 200 by 150 px of content with a 30 px stroke gives a diameter of 120, centred,
        // leaving 15 px on the short side for each half-stroke.
        float diameter = Math.min(width, height) - stroke;
        float left = getPaddingLeft() + (width - diameter) / 2;
        float top = getPaddingTop() + (height - diameter) / 2;
        circleBounds.set(left, top, left + diameter, top + diameter);

        canvas.drawArc(circleBounds, 0, 360, false, backgroundPaint);
        // Start angle -90 is twelve o'clock; progress 45 sweeps 360 * 45 / 100 = 162 degrees
        // clockwise.
        canvas.drawArc(circleBounds, -90, 360f * progress / MAX, false, progressPaint);

        float cx = circleBounds.centerX();
        float cy = circleBounds.centerY();
        // The title's baseline sits on the centre, so the title rises above it; the sub-title
        // baseline is 1.5 sub-title sizes lower, which is 21 dp for 14 dp text.
        canvas.drawText(title, cx, cy, titlePaint);
        canvas.drawText(subTitle, cx, cy + subTitlePaint.getTextSize() * 1.5f, subTitlePaint);
    }
}
