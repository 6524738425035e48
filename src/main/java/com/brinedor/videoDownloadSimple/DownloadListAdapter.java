/*
 * Base adapter for lists of MusicModel entries. Subclasses supply the data through getMusicList,
 * which every count and item lookup calls again, so the adapter always reflects what that method
 * returns at the moment. notifyDataSetChanged also switches an optional empty-state view.
 * displayImageView loads row images through Universal Image Loader and tags each ImageView with
 * the url it is loading.
 */
package com.brinedor.videoDownloadSimple;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.commonlibrary.swipemenulistview.BaseSwipListAdapter;
import com.brinedor.videoplayer.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

abstract class DownloadListAdapter extends BaseSwipListAdapter {

    /**
     * Optional view for an empty list; while it is null, no empty-state handling happens.
     */
    private View noDataView = null;
    private Context context = null;

    public DownloadListAdapter(Context context) {
        this.context = context;
    }

    protected abstract List<MusicModel> getMusicList();

    public Context getContext() {
        return context;
    }

    public void setNoDataView(View view) {
        noDataView = view;
    }

    @Override
    public void notifyDataSetChanged() {
        // The parent notifies observers first. Then the empty view is shown for zero entries and
        // made INVISIBLE otherwise, so it keeps its layout space.
        super.notifyDataSetChanged();
        if (noDataView != null) {
            if (getCount() == 0)
                noDataView.setVisibility(View.VISIBLE);
            else
                noDataView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero entries.
        return getMusicList() != null ? getMusicList().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A null list or an out-of-range position returns null instead of throwing.
        if((getMusicList()!=null) && (position >= 0 && position < (getMusicList()).size())){
            return getMusicList().get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }



    /**
     * The default image shows while a new url loads. A null or empty url cancels any pending
     * load and leaves only the default.
     */
    protected void displayImageView(ImageView iv,String url,int defId){
        if(iv == null) return;
        if(url == null || url.length() == 0){
            ImageLoader.getInstance().cancelDisplayTask(iv);
            iv.setTag(R.id.image_loader_url,null);
            iv.setImageResource(defId);
        } else {
            // the tag remembers which url is loading, so the same url is not loaded twice
            Object imgLoadUrl = iv.getTag(R.id.image_loader_url);
            // Loading restarts only when the tag differs from the url. For example, a row rebound
            // with the url it already shows keeps its image and starts no new request.
            if(imgLoadUrl == null || (imgLoadUrl != null && !imgLoadUrl.equals(url)) ){
                ImageLoader.getInstance().cancelDisplayTask(iv);
                iv.setTag(R.id.image_loader_url,url);
                iv.setImageResource(defId);
                ImageLoader.getInstance().displayImage(url,iv, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // Clearing the tag on failure lets a later call with the same url try
                        // again.
                        view.setTag(R.id.image_loader_url,null);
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

}
