/*
 * A plain view that fills a rectangle from the left edge to a share of its width given by the
 * progress.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin bar filled from the left to progress percent of its width.
 */
public class LineProgressBar extends View {

    private final Paint paint = new Paint();
    /**
     * This is a percent and is not clamped. At a width of 300, progress 40 fills to x = 120, and
     * 150 would draw past the width.
     */
    private int progress;

    public LineProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The division is by 100f, so the edge can be fractional.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
