package com.brinedor.videoDownloadSimple.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brinedor.videoDownloadSimple.MusicModel;
import com.brinedor.videoplayer.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of MusicModel rows; subclasses supply getView. The list is held in its own
 * ArrayList, so appending keeps the existing model objects.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<MusicModel> mMusicList = new ArrayList<MusicModel>();

    public BaseListAdapter(Context context, List<MusicModel> list) {
        mContext = context;
        if (list != null) {
            mMusicList.addAll(list);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Replaces the rows; null clears the list.
     */
    public void setMusicList(List<MusicModel> list) {
        mMusicList.clear();
        if (list != null) {
            mMusicList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void appendMusicList(List<MusicModel> list) {
        if (list != null) {
            mMusicList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMusicList.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < mMusicList.size()) {
            return mMusicList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Shows defResId, then loads url into iv with Universal Image Loader. The image_loader_url tag
     * holds the url loading into the view: a rebind with the same url keeps the view as it is, a
     * different or empty url cancels the old load so its image cannot land on a reused row.
     */
    protected void displayImageView(ImageView iv, String url, int defResId) {
        if (iv == null) return;
        Object imgLoadUrl = iv.getTag(R.id.image_loader_url);
        if (url == null || url.length() == 0) {
            if (imgLoadUrl != null) {
                ImageLoader.getInstance().cancelDisplayTask(iv);
                iv.setTag(R.id.image_loader_url, null);
            }
            iv.setImageResource(defResId);
            return;
        }
        if (!url.equals(imgLoadUrl)) {
            if (imgLoadUrl != null) {
                ImageLoader.getInstance().cancelDisplayTask(iv);
            }
            iv.setTag(R.id.image_loader_url, url);
            iv.setImageResource(defResId);
            ImageLoader.getInstance().displayImage(url, iv, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // Cleared so a later bind with the same url tries again.
                    view.setTag(R.id.image_loader_url, null);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }
}
