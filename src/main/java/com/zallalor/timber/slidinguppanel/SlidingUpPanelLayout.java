/*
 * Measures each visible child to exactly this layout's size and places it at the layout's top-left
 * corner. The children therefore stack over one another, with later children drawn above earlier
 * ones. GONE children are neither measured nor placed.
 */
package com.zallalor.timber.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays every child out over its whole area; the sliding panel itself is not part of this app.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever the mode, so under a wrap_content parent it still claims
        // the whole available size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Child coordinates are relative to this layout, so the child spans 0,0 to the
                // layout's own width r - l and height b - t.
                child.layout(0, 0, r - l, b - t);
            }
        }
    }

    /**
     * Adds only a size constructor, and onLayout ignores the margins it carries.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
