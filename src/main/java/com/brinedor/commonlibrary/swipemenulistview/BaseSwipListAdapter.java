package com.brinedor.commonlibrary.swipemenulistview;

import android.widget.BaseAdapter;

/**
 * Base for adapters shown in a SwipeMenuListView. The list view wraps it, so every row gets the
 * swipe menu built by the list's SwipeMenuCreator.
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {
}
