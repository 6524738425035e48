/*
 * Touch handling runs in two passes. onInterceptTouchEvent records the press on ACTION_DOWN and,
 * on moves, lets checkSwipeStart fix the gesture's direction. Once the direction is horizontal,
 * onTouchEvent scrolls the pressed row and endSwipe animates it open or shut on release. mOpenRow
 * keeps at most one row open, because any touch outside its menu first closes it and mEatTouch
 * swallows the rest of that gesture. MenuAdapter rebuilds menus and closes a recycled row when it
 * moves to a new position, and menu item clicks come back through onMenuItemClick.
 */
package com.brinedor.commonlibrary.swipemenulistview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * ListView whose rows reveal a menu on their right when swiped left. Each row of the adapter is
 * wrapped in a RowLayout holding the row view and, beyond its right edge, the menu item views;
 * the row is opened by scrolling the RowLayout. The menu of a row is built by the
 * SwipeMenuCreator whenever the row is bound to a new position.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Return true to leave the row open after the click and false to close it; index counts from 0
     * at the leftmost item.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final int DIRECTION_NONE = 0;
    private static final int DIRECTION_HORIZONTAL = 1;
    private static final int DIRECTION_VERTICAL = 2;

    private static final int ANIMATION_DURATION = 200;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    /**
     * Distance in pixels a finger must move before a direction is decided.
     */
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mDirection = DIRECTION_NONE;
    /** Set when a touch only closes the open row: the rest of that gesture is ignored. */
    private boolean mEatTouch;
    /**
     * The row's scrollX at the press, so dragging an open row continues from its open offset
     * instead of jumping back to 0.
     */
    private int mStartScroll;
    /**
     * The row under the press, set only when it has a non-empty menu; null rules out a horizontal
     * swipe for the gesture.
     */
    private RowLayout mTouchRow;
    private RowLayout mOpenRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed through so the list can be cleared; getAdapter then returns the
        // wrapper, whose getWrappedAdapter gives the original.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                // Intercepting the press sends the whole closing gesture to onTouchEvent, so no
                // row sees a click.
                if (mEatTouch) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only while the direction is undecided; a vertical decision leaves scrolling to
                // ListView.
                if (mDirection == DIRECTION_NONE && checkSwipeStart(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mEatTouch) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mEatTouch = false;
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (mDirection == DIRECTION_NONE) {
                    // Needed here too: when no child took the press, the list gets moves directly
                    // and onInterceptTouchEvent is not called for them.
                    checkSwipeStart(ev);
                }
                if (mDirection == DIRECTION_HORIZONTAL) {
                    // Finger travel to the left becomes scroll: on a closed row, moving from x 300
                    // to x 200 scrolls 100 pixels, and scrollMenu clamps this to the menu width.
                    mTouchRow.scrollMenu(mStartScroll + (int) (mDownX - ev.getX()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDirection == DIRECTION_HORIZONTAL) {
                    mDirection = DIRECTION_NONE;
                    // Only a real release is judged by distance; a cancel restores the state the
                    // row started in.
                    endSwipe(action == MotionEvent.ACTION_UP);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startGesture(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDirection = DIRECTION_NONE;
        mEatTouch = false;
        mTouchRow = null;

        // pointToPosition gives an adapter position, and subtracting the first visible position
        // turns it into a child index; getChildAt yields null when the press is off every row.
        View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
        if (mOpenRow != null) {
            // A touch anywhere but on the open row's menu closes that row.
            if (child != mOpenRow || mDownX < mOpenRow.getRight() - mOpenRow.getScrollX()) {
                mOpenRow.animateMenu(0);
                mOpenRow = null;
                mEatTouch = true;
                return;
            }
        }
        // Rows without menu items never become mTouchRow and so never swipe.
        if (child instanceof RowLayout && ((RowLayout) child).mMenuWidth > 0) {
            mTouchRow = (RowLayout) child;
            mStartScroll = mTouchRow.getScrollX();
        }
    }

    /**
     * Decides the direction of the gesture once the finger has moved past the touch slop. Returns
     * true when it has become a row swipe.
     */
    private boolean checkSwipeStart(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (dx > mTouchSlop && dx > dy && mTouchRow != null) {
            mDirection = DIRECTION_HORIZONTAL;
            // Keeps a parent such as a scrolling container from taking over the gesture once the
            // row is being dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
            // The list itself forgets the press and any pending long press.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        // Once past the slop without a row swipe, the gesture is marked vertical and is not
        // checked again until the next press.
        if (dy > mTouchSlop || dx > mTouchSlop) {
            mDirection = DIRECTION_VERTICAL;
        }
        return false;
    }

    /** Opens the row when it was dragged a third of the way open, else closes it. */
    private void endSwipe(boolean released) {
        RowLayout row = mTouchRow;
        int scroll = row.getScrollX();
        boolean open;
        if (!released) {
            // A cancelled drag returns the row to open or closed, as it was at the press.
            open = mStartScroll > 0;
        } else if (mStartScroll == 0) {
            // From closed, a menu of 300 pixels opens when dragged past 100.
            open = scroll > row.mMenuWidth / 3;
        } else {
            // From open, the row stays open only while more than two thirds remain: with 300
            // pixels the scroll must exceed 200, so a drag back of less than 100 keeps it open.
            // Multiplying before dividing keeps integer precision.
            open = scroll > row.mMenuWidth * 2 / 3;
        }
        row.animateMenu(open ? row.mMenuWidth : 0);
        if (open) {
            // Any other open row was already closed by startGesture, so this leaves at most one
            // open.
            mOpenRow = row;
        } else if (mOpenRow == row) {
            mOpenRow = null;
        }
    }

    private void onMenuItemClick(RowLayout row, int index) {
        boolean keepOpen = false;
        if (mOnMenuItemClickListener != null) {
            keepOpen = mOnMenuItemClickListener.onMenuItemClick(row.mPosition, row.mMenu, index);
        }
        if (!keepOpen) {
            // Closes at once without animation.
            row.closeMenu();
            if (mOpenRow == row) {
                mOpenRow = null;
            }
        }
    }

    /**
     * Hands the wrapped adapter's rows to the list inside RowLayouts. Recycled RowLayouts give
     * their row view back to the wrapped adapter as its convertView.
     */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every view this adapter hands out is a RowLayout, so a recycled convertView is one
            // too.
            RowLayout row = (RowLayout) convertView;
            // The inner row view goes back to the wrapped adapter so that it can recycle it.
            View content = mAdapter.getView(position, row != null ? row.mContentView : null, parent);
            if (row == null) {
                row = new RowLayout(parent.getContext());
            }
            row.setContentView(content);
            // mPosition starts at -1, so a new row always passes here. A recycled row for another
            // position is shut instantly and loses its menu, while a rebind at the same position
            // keeps both its menu and its open state.
            if (row.mPosition != position) {
                row.closeMenu();
                if (mOpenRow == row) {
                    mOpenRow = null;
                }
                row.mPosition = position;
                row.setMenu(null);
            }
            if (row.mMenu == null && mMenuCreator != null) {
                SwipeMenu menu = new SwipeMenu();
                mMenuCreator.create(menu);
                row.setMenu(menu);
            }
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }

    /**
     * One list row: the adapter's view fills the row's width, the menu sits just beyond its right
     * edge and comes into sight as the row is scrolled left (scrollX 0 = closed, mMenuWidth =
     * open).
     */
    private class RowLayout extends ViewGroup {

        private View mContentView;
        private final LinearLayout mMenuView;
        private SwipeMenu mMenu;
        /**
         * Sum of the item widths; this is also the largest scrollX, reached when the row is open.
         */
        private int mMenuWidth;
        private int mPosition = -1;
        private ObjectAnimator mAnimator;

        RowLayout(Context context) {
            super(context);
            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            addView(mMenuView);
        }

        void setContentView(View content) {
            // When the adapter returns the same recycled view, it stays attached without being
            // removed and added again.
            if (content == mContentView) {
                return;
            }
            if (mContentView != null) {
                removeView(mContentView);
            }
            mContentView = content;
            addView(content, 0);
        }

        void setMenu(SwipeMenu menu) {
            mMenu = menu;
            // The old item views and their width are dropped before the new menu is built; a null
            // menu leaves the row with nothing to reveal.
            mMenuView.removeAllViews();
            mMenuWidth = 0;
            if (menu == null) {
                return;
            }
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                ImageView itemView = new ImageView(getContext());
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                itemView.setImageDrawable(item.getIcon());
                itemView.setBackground(item.getBackground());
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClick(RowLayout.this, index);
                    }
                });
                mMenuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
                // Two items of 180 pixels give a menu width of 360.
                mMenuWidth += item.getWidth();
            }
        }

        void scrollMenu(int x) {
            // Clamped to [0, mMenuWidth]: with a 360-pixel menu, 450 becomes 360 and -20 becomes
            // 0.
            setScrollX(Math.max(0, Math.min(mMenuWidth, x)));
        }

        void animateMenu(int x) {
            if (mAnimator != null) {
                // Cancelling a running animation keeps two from driving scrollX at once.
                mAnimator.cancel();
            }
            // Animates through the view's scrollX property from the current offset to x.
            mAnimator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), x);
            mAnimator.setDuration(ANIMATION_DURATION);
            mAnimator.start();
        }

        void closeMenu() {
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            setScrollX(0);
        }

        @Override
        public boolean canScrollHorizontally(int direction) {
            // Lets a parent pager leave a leftward swipe to this row while its menu is not open.
            return direction > 0 ? getScrollX() < mMenuWidth : getScrollX() > 0;
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The content gets exactly the row's width; its height follows its own layout params
            // within the list's height spec.
            mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, mContentView.getLayoutParams().height));
            int height = mContentView.getMeasuredHeight();
            // The menu is given the content's height so its items fill the row vertically.
            mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            mContentView.layout(0, 0, width, height);
            // The menu lies entirely beyond the right edge and comes into view only through
            // scrollX.
            mMenuView.layout(width, 0, width + mMenuWidth, height);
        }
    }
}
