package com.brinedor.commonlibrary.swipemenulistview;

/**
 * Fills the menu of one row; called by SwipeMenuListView whenever a row is bound to a new position.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
