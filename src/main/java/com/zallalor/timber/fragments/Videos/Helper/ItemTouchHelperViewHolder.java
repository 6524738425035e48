package com.zallalor.timber.fragments.Videos.Helper;

/**
 * A view holder told when the touch helper picks it up and lets it go.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
