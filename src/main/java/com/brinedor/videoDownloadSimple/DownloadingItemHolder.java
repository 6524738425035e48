/*
 * Holds one download row's child views; DownloadingAdapter fills it when it inflates a row and
 * keeps it in the row's tag, so recycled rows skip repeated lookups.
 */
package com.brinedor.videoDownloadSimple;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.commonlibrary.view.RoundProgressBar;

/**
 * 下载控件
 */
class DownloadingItemHolder {
    public ImageView mImageView = null;
    public ImageView mTipView = null;
    public TextView mTitleView = null;
    public TextView mDescView = null;
    public RoundProgressBar progressBar = null;
    public ImageButton downloadControlBtn = null; ///下载控制按钮

    public View hideOPView = null; ///悬浮菜单
    public ImageButton delBtn = null;  //删除按钮
}
