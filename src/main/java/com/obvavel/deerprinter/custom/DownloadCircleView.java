/*
 * Draws download progress as a ring whose sizes are given in dp. init converts those sizes to
 * pixels once, at construction. setProgress stores a clamped value and invalidates the view, and
 * onDraw reads that value to sweep the arc and print the percentage. onMeasure asks for an 80 dp
 * square unless the parent's spec forces another size.
 */
package com.obvavel.deerprinter.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress as a ring: a grey track, a blue arc clockwise from the top for the progress
 * and the percentage in the middle.
 */
public class DownloadCircleView extends View {
    private static final int DEFAULT_SIZE_DP = 80;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Pixels per dp, read once in init and used for the stroke width, the text size and the
     * default size.
     */
    private float density;
    private int progress;

    public DownloadCircleView(Context context) {
        super(context);
        init();
    }

    public DownloadCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DownloadCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        // The stroke is 4 dp, for example 8 px at density 2; onDraw insets the ring by half of it.
        float stroke = 4 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#1E6FD9"));
        textPaint.setColor(Color.parseColor("#1E6FD9"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
    }

    /**
     * Sets the percentage, clamped to 0-100, and redraws.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 this asks for 160 px. resolveSize takes the parent's size under EXACTLY and
        // the smaller of the two under AT_MOST.
        int size = (int) (DEFAULT_SIZE_DP * density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = trackPaint.getStrokeWidth() / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Insetting the radius by half the stroke keeps the ring's outer edge inside the view: a
        // 160 px view with an 8 px stroke gives 76. A view too small for the stroke gives a radius
        // of zero or less, and nothing is drawn.
        float radius = Math.min(getWidth(), getHeight()) / 2f - half;
        if (radius <= 0) {
            return;
        }
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        // A start angle of -90 is twelve o'clock. At 45% the sweep is 360 * 45 / 100 = 162
        // degrees, computed in float.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
        // Moving the baseline down by half of (ascent + descent) centres the glyphs vertically on
        // cy, instead of letting them sit on it.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", cx, baseline, textPaint);
    }
}
