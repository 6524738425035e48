/*
 * After inflation, finds the first AdapterView child, gives it the height left over, and adds a
 * hidden footer with a spinner below it. onInterceptTouchEvent watches each gesture and takes it
 * over once the finger has moved up by more than the touch slop while the list is at its end. From
 * then on, onTouchEvent shifts the list up by half the drag distance. Releasing after a pull of at
 * least the footer height shows the footer and calls the listener. mRefreshing then blocks new
 * pulls until onFooterRefreshComplete clears it.
 */
package com.brinedor.commonlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Vertical wrapper around a list. Pulling the list up once it shows its last row asks the
 * OnFooterRefreshListener for more; a footer spinner shows until onFooterRefreshComplete().
 */
public class PullToRefreshView extends LinearLayout {

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    /**
     * This is both the footer's height and the release threshold that the pull (half the drag)
     * must reach.
     */
    private static final int FOOTER_HEIGHT_DP = 50;

    private AdapterView<?> mAdapterView;
    private View mFooterView;
    private OnFooterRefreshListener mOnFooterRefreshListener;
    private final int mTouchSlop;
    private final int mFooterHeight;
    /**
     * Holds the Y at ACTION_DOWN. It is moved to the Y where the gesture was taken over, so the
     * pull is measured from there.
     */
    private float mDownY;
    /**
     * True from the intercepted move until UP or CANCEL; onTouchEvent consumes nothing while it is
     * false.
     */
    private boolean mPulling;
    private boolean mRefreshing;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFooterHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FOOTER_HEIGHT_DP,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AdapterView) {
                // Only the first AdapterView child is used. Without one, mAdapterView stays null
                // and no gesture is ever intercepted.
                mAdapterView = (AdapterView<?>) getChildAt(i);
                // The list takes the height the footer leaves.
                LayoutParams params = (LayoutParams) mAdapterView.getLayoutParams();
                params.height = 0;
                params.weight = 1;
                break;
            }
        }

        FrameLayout footer = new FrameLayout(getContext());
        footer.addView(new ProgressBar(getContext()), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        footer.setVisibility(View.GONE);
        // Added last, so the footer sits below the list. While it is GONE it takes no space and
        // the list fills the view.
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
        mFooterView = footer;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        mOnFooterRefreshListener = listener;
    }

    public void onFooterRefreshComplete() {
        mRefreshing = false;
        mFooterView.setVisibility(View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only an upward move beyond the slop counts. A down at 500 and a move to 480 with
                // a slop of 16 gives 20 > 16, so the gesture is taken if the list is at its
                // bottom.
                if (!mRefreshing && mOnFooterRefreshListener != null && mAdapterView != null
                        && mDownY - ev.getY() > mTouchSlop && isListAtBottom()) {
                    mPulling = true;
                    // Restarting from this point keeps the slop distance out of the pull.
                    mDownY = ev.getY();
                    // Returning true makes the list receive a cancel, and the gesture's later
                    // events go to onTouchEvent.
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that onInterceptTouchEvent did not take over are not consumed here.
        if (!mPulling) {
            return false;
        }
        // Half of the upward drag counts as pull, and dragging below the start point counts as
        // zero; a drag of 160px up gives 80.
        float pull = Math.max(0, mDownY - ev.getY()) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The list moves up by at most twice the footer height, which is 100dp for the
                // 50dp footer.
                mAdapterView.setTranslationY(-Math.min(pull, mFooterHeight * 2));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                mAdapterView.setTranslationY(0);
                // A CANCEL, or an UP short of the footer height, only springs the list back
                // without refreshing.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull >= mFooterHeight) {
                    mRefreshing = true;
                    mFooterView.setVisibility(View.VISIBLE);
                    mOnFooterRefreshListener.onFooterRefresh(this);
                }
                break;
        }
        return true;
    }

    private boolean isListAtBottom() {
        int count = mAdapterView.getCount();
        // An empty list counts as being at its bottom, so a pull can ask for the first items.
        if (count == 0) {
            return true;
        }
        // The last row must be visible and its bottom inside the list's padded area; a partly
        // hidden last row does not count.
        if (mAdapterView.getLastVisiblePosition() < count - 1) {
            return false;
        }
        View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
        return last != null && last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
    }
}
