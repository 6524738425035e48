/*
 * Builds two children in code, a bubble TextView and a narrow handle, placed side by side in a
 * horizontal row, and keeps the handle and the attached list in step both ways. List scrolling
 * reaches updateHandleFromList through the scroll listener, which turns the scroll offset into a
 * handle position. A drag goes through onTouchEvent to setPosition and scrollListTo, which turn
 * the finger's y into an adapter position. mDragging stops list-driven updates while the finger
 * moves the handle. mHeight stays zero until the first size change, and both paths do nothing
 * before then or before setRecyclerView.
 */
package com.zallalor.timber.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A handle on the right edge of a RecyclerView. It follows the list's scroll position, and
 * dragging it scrolls the list; while dragging, a bubble shows the text the adapter gives for the
 * row under the handle when the adapter is a BubbleTextGetter.
 */
public class FastScroller extends LinearLayout {

    private static final int HANDLE_COLOR = 0xFF9E9E9E;
    private static final int HANDLE_PRESSED_COLOR = 0xFF616161;
    private static final int BUBBLE_COLOR = 0xE0424242;

    private TextView mBubble;
    private View mHandle;
    private GradientDrawable mHandleBackground;
    private RecyclerView mRecyclerView;
    /**
     * This view's own height in pixels, set in onSizeChanged; zero means not laid out yet and
     * guards every division by it.
     */
    private int mHeight;
    private boolean mDragging;

    /**
     * Kept in a field so setRecyclerView can remove this exact listener from a previous list.
     */
    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            updateHandleFromList();
        }
    };

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);

        mBubble = new TextView(context);
        mBubble.setTextColor(Color.WHITE);
        mBubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mBubble.setSingleLine(true);
        mBubble.setEllipsize(TextUtils.TruncateAt.END);
        mBubble.setMaxWidth(dp(200));
        mBubble.setGravity(Gravity.CENTER);
        mBubble.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable bubbleBackground = new GradientDrawable();
        bubbleBackground.setColor(BUBBLE_COLOR);
        bubbleBackground.setCornerRadius(dp(4));
        mBubble.setBackground(bubbleBackground);
        // INVISIBLE rather than GONE keeps the bubble's width reserved in the row, so the handle
        // does not shift sideways when the bubble appears.
        mBubble.setVisibility(INVISIBLE);
        LayoutParams bubbleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bubbleParams.rightMargin = dp(8);
        addView(mBubble, bubbleParams);

        mHandle = new View(context);
        mHandleBackground = new GradientDrawable();
        mHandleBackground.setColor(HANDLE_COLOR);
        mHandleBackground.setCornerRadius(dp(4));
        mHandle.setBackground(mHandleBackground);
        addView(mHandle, new LayoutParams(dp(8), dp(48)));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Detaches from the old list so its scrolling no longer moves the handle. The new list
        // must not be null.
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(mScrollListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        // A new height changes the track length, so the handle is placed again from the list's
        // current offset.
        updateHandleFromList();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches beside the handle go on to the list below.
                if (event.getX() < mHandle.getX() - dp(16)) {
                    return false;
                }
                mDragging = true;
                mHandleBackground.setColor(HANDLE_PRESSED_COLOR);
                // Stops ancestors from taking over the gesture once the handle is grabbed. This
                // needs the view to be attached to a parent.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // A MOVE without an accepted DOWN before it belongs to the list, so it is
                // declined.
                if (!mDragging) {
                    return false;
                }
                setPosition(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) {
                    return false;
                }
                mDragging = false;
                mHandleBackground.setColor(HANDLE_COLOR);
                // Releasing hides the bubble. The handle stays where the drag left it until the
                // list next scrolls.
                mBubble.setVisibility(INVISIBLE);
                return true;
        }
        // Other actions, such as extra pointers, get LinearLayout's default handling.
        return super.onTouchEvent(event);
    }

    private void scrollListTo(float y) {
        if (mRecyclerView == null || mRecyclerView.getAdapter() == null || mHeight == 0) {
            return;
        }
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        int itemCount = adapter.getItemCount();
        if (itemCount == 0) {
            return;
        }
        float proportion;
        // Checks the handle position that setPosition has just set, so a handle at either end
        // snaps exactly to the first or last row.
        if (mHandle.getY() == 0) {
            proportion = 0f;
        } else if (mHandle.getY() + mHandle.getHeight() >= mHeight) {
            proportion = 1f;
        } else {
            // For example, mHeight 1000, y 250 and 40 items give 0.25 * 40 = row 10. At the bottom
            // end, 1f * 40 = 40 is clamped to 39.
            proportion = y / (float) mHeight;
        }
        int target = clamp((int) (proportion * itemCount), 0, itemCount - 1);
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(target, 0);
        } else {
            mRecyclerView.scrollToPosition(target);
        }
        if (adapter instanceof BubbleTextGetter) {
            String text = ((BubbleTextGetter) adapter).getTextToShowInBubble(target);
            mBubble.setText(text);
            // A null or empty label hides the bubble instead of showing an empty box.
            mBubble.setVisibility(TextUtils.isEmpty(text) ? INVISIBLE : VISIBLE);
        }
    }

    private void updateHandleFromList() {
        // The mDragging check keeps the scroll events caused by scrollListTo from pulling the
        // handle away from the finger.
        if (mDragging || mRecyclerView == null || mHeight == 0) {
            return;
        }
        int offset = mRecyclerView.computeVerticalScrollOffset();
        int extent = mRecyclerView.computeVerticalScrollExtent();
        int range = mRecyclerView.computeVerticalScrollRange();
        // For example, range 5000, extent 1000 and offset 2000 give 2000 / 4000 = 0.5, so the
        // handle goes halfway. A list that fits on screen (range <= extent) gives 0.
        float proportion = range > extent ? offset / (float) (range - extent) : 0f;
        setPosition(mHeight * proportion);
    }

    /**
     * Places the handle at the same proportion of the track as y is of the height, and centres the
     * bubble on it.
     */
    private void setPosition(float y) {
        int handleHeight = mHandle.getHeight();
        float proportion = y / (float) mHeight;
        // The handle moves over mHeight - handleHeight pixels. For example, mHeight 1000, handle
        // 100 and y 500 give 900 * 0.5 = 450.
        int handleY = clamp((int) ((mHeight - handleHeight) * proportion), 0, mHeight - handleHeight);
        mHandle.setY(handleY);
        int bubbleHeight = mBubble.getHeight();
        // Centres the bubble on the handle and clamps it, so near either end it stays inside this
        // view.
        mBubble.setY(clamp(handleY + handleHeight / 2 - bubbleHeight / 2, 0, mHeight - bubbleHeight));
    }

    private int dp(int value) {
        // Converts using the display density and truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
