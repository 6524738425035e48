/*
 * Builds one FrameLayout cell per adapter position. Each cell holds a centered TextView (the label
 * with the icon above it) and a red badge in its top end corner, and keeps both in a TabHolder
 * stored as its tag. refreshTabs rebuilds the cells only when the adapter's count changed and
 * otherwise rebinds the existing ones; setAdapter, setCurTabview and the adapter's
 * notifyDataSetChange all go through it. The adapter holds a link back to the view so
 * notifyDataSetChange can reach refreshTabs. The checked index lives in mCurIndex and is kept when
 * the adapter changes.
 */
package com.brinedor.commonlibrary.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of equally wide tabs built from a NavigationTabViewAdapter. Exactly one tab is checked;
 * checking another one (by a tap or setCurTabview) reports its index to the
 * OnTabViewChangedListener.
 */
public class NavigationTabView extends LinearLayout {

    public interface OnTabViewChangedListener {
        void onChange(int index);
    }

    public static abstract class NavigationTabViewAdapter {

        /**
         * Set by setAdapter. While it is null, notifyDataSetChange does nothing.
         */
        private NavigationTabView mTabView;

        public abstract int getCount();

        /** A drawable shown above the text; a selector reacts to the tab's selected state. */
        public abstract Drawable getImageSelectorDrawable(int position);

        public abstract String getTabText(int position);

        public abstract int getNormalTextColor();

        public abstract int getCheckedTextColor();

        public abstract Drawable getNormalBackground();

        public abstract Drawable getCheckedBackground();

        /** In sp. */
        public abstract int getTextSize();

        /** A count above 0 is shown as a badge on the tab. */
        public abstract int getTipCount(int position);

        public abstract boolean isShowText();

        public void notifyDataSetChange() {
            if (mTabView != null) {
                mTabView.refreshTabs();
            }
        }
    }

    private NavigationTabViewAdapter mAdapter;
    private OnTabViewChangedListener mOnTabViewChangedListener;
    /**
     * Starts at 0, so the first tab is checked before any tap, and setCurTabview(0) at that point
     * neither rebinds nor calls the listener.
     */
    private int mCurIndex = 0;

    public NavigationTabView(Context context) {
        this(context, null);
    }

    public NavigationTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAdapter(NavigationTabViewAdapter adapter) {
        // Detaches the previous adapter so its later notifyDataSetChange calls no longer refresh
        // this view.
        if (mAdapter != null) {
            mAdapter.mTabView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mTabView = this;
        }
        refreshTabs();
    }

    public void setOnTabViewChangedListener(OnTabViewChangedListener listener) {
        mOnTabViewChangedListener = listener;
    }

    public void setCurTabview(int index) {
        // Re-checking the current tab, whether by a tap or a call, causes no rebind and no
        // onChange.
        if (index == mCurIndex) {
            return;
        }
        mCurIndex = index;
        refreshTabs();
        // The tabs are rebound before the listener runs, so the new tab already shows as checked.
        if (mOnTabViewChangedListener != null) {
            mOnTabViewChangedListener.onChange(index);
        }
    }

    private void refreshTabs() {
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        // Cells are recreated only when the count differs. For example, going from 4 to 5 tabs
        // drops all 4 cells and builds 5; with the same count the cells are kept and only rebound,
        // which keeps each click listener's captured index valid.
        if (getChildCount() != count) {
            removeAllViews();
            for (int i = 0; i < count; i++) {
                // Zero width with weight 1 gives every tab an equal share of the strip's width.
                addView(createTab(i), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        }
        for (int i = 0; i < count; i++) {
            // Each cell's tag is the TabHolder that createTab stored.
            bindTab((TabHolder) getChildAt(i).getTag(), i);
        }
    }

    private View createTab(final int index) {
        Context context = getContext();
        FrameLayout cell = new FrameLayout(context);
        TabHolder holder = new TabHolder();

        holder.text = new TextView(context);
        holder.text.setGravity(Gravity.CENTER);
        holder.text.setSingleLine(true);
        cell.addView(holder.text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        int padding = dp(4);
        holder.badge = new TextView(context);
        holder.badge.setTextColor(Color.WHITE);
        holder.badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        holder.badge.setGravity(Gravity.CENTER);
        holder.badge.setMinWidth(dp(16));
        holder.badge.setPadding(padding, 0, padding, 0);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(Color.RED);
        badgeBg.setCornerRadius(dp(8));
        holder.badge.setBackground(badgeBg);
        // The badge is 16dp tall and at least 16dp wide with an 8dp corner radius. It is round
        // while its content fits that minimum width and stretches into a pill beyond it.
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.END);
        badgeParams.setMargins(0, padding, padding, 0);
        cell.addView(holder.badge, badgeParams);

        cell.setTag(holder);
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurTabview(index);
            }
        });
        return cell;
    }

    private void bindTab(TabHolder holder, int index) {
        boolean checked = index == mCurIndex;
        View cell = getChildAt(index);
        // Every bind asks the adapter again for backgrounds, colors, text and icon, so it may
        // return different values each time.
        cell.setBackground(checked ? mAdapter.getCheckedBackground() : mAdapter.getNormalBackground());

        // With isShowText false the label is emptied, but the icon above it stays.
        holder.text.setText(mAdapter.isShowText() ? mAdapter.getTabText(index) : "");
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mAdapter.getTextSize());
        holder.text.setTextColor(checked ? mAdapter.getCheckedTextColor() : mAdapter.getNormalTextColor());
        holder.text.setCompoundDrawablesWithIntrinsicBounds(null, mAdapter.getImageSelectorDrawable(index), null, null);
        holder.text.setSelected(checked);

        int tipCount = mAdapter.getTipCount(index);
        // The count text is always set. The badge is GONE for a count of 0 or below, so it then
        // takes no space.
        holder.badge.setText(String.valueOf(tipCount));
        holder.badge.setVisibility(tipCount > 0 ? View.VISIBLE : View.GONE);
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density and truncates the result; 4dp at density
        // 2.75 gives 11px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private static class TabHolder {
        TextView text;
        TextView badge;
    }
}
