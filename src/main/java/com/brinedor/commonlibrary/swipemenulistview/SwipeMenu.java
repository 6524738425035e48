package com.brinedor.commonlibrary.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The items revealed on the right of a row when it is swiped left. Index 0 is the leftmost item.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> mItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
