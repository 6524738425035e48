/*
 * Stores a clamped percentage and redraws only when it changes. onDraw fits everything into the
 * largest square inside the padding. It draws a grey full circle as the track, then a blue arc
 * over it at 3.6 degrees per percent, then the percentage text centered in the middle. Stroke
 * width and text size both scale with that square.
 */
package com.brinedor.commonlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress, and the percent written inside.
 */
public class RoundProgressBar extends View {

    private static final int RING_COLOR = Color.rgb(0xDD, 0xDD, 0xDD);
    private static final int PROGRESS_COLOR = Color.rgb(0x21, 0x96, 0xF3);
    private static final int TEXT_COLOR = Color.rgb(0x66, 0x66, 0x66);

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress = 0;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(TEXT_COLOR);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Percent, clamped to 0..100. */
    public void setProgress(int percent) {
        percent = Math.max(0, Math.min(100, percent));
        // An unchanged percent skips invalidate, so repeated updates with the same value cause no
        // redraw.
        if (percent != mProgress) {
            mProgress = percent;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        // The stroke is a tenth of the size, and the radius is reduced by half a stroke so the
        // ring's outer edge touches the square. For 100px, the stroke is 10 and the radius 45, so
        // the outer edge reaches 50 from the center.
        float stroke = size / 10;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = (size - stroke) / 2;

        mRingPaint.setStrokeWidth(stroke);
        mRingPaint.setColor(RING_COLOR);
        canvas.drawCircle(cx, cy, radius, mRingPaint);

        mRingPaint.setColor(PROGRESS_COLOR);
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // -90 degrees is the top of the oval. 25 percent gives a 90 degree sweep.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mRingPaint);

        mTextPaint.setTextSize(size / 4);
        // Ascent is negative and descent positive, so subtracting half their sum from cy centers
        // the text vertically. An ascent of -28 and a descent of 7 put the baseline 10.5 below cy.
        float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mProgress + "%", cx, baseline, mTextPaint);
    }
}
