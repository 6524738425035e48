/*
 * Holds the views of one downloaded-item row, found once at inflation and kept as the row's tag,
 * so recycled rows skip repeated lookups.
 */
package com.brinedor.videoDownloadSimple;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class CompleteItemHolder{
  public  ImageView mImageView =null;

  public  TextView mTitleView =null;

  public  TextView mMusicSinger =null;

  public  TextView mMusicInfo =null;

  public LinearLayout mEditBtn =null;

  public LinearLayout musicCell =null;

  public RelativeLayout comMusic =null;
}
