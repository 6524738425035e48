/*
 * Declares one item-click callback receiving the AdapterView, clicked view, position and row id.
 */
package com.zallalor.timber.fragments.Videos;

import android.view.View;
import android.widget.AdapterView;

interface OnRecyclerViewListener {
    void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
