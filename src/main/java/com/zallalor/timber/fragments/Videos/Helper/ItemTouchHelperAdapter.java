package com.zallalor.timber.fragments.Videos.Helper;

/**
 * Receives the moves and swipes of SimpleItemTouchHelperCallback.
 */
public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
