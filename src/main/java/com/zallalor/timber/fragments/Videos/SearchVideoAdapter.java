/*
 * Lists search results as SearchModel rows in the item_video layout, with the menu icon and
 * resolution hidden. Each row shows its title, its duration and a thumbnail read from the shared
 * memory cache. Tapping a row opens the player directly, resuming from the stored history position
 * when one is saved, and then writes a history record for the video. Results are replaced as a
 * whole through updateSearchResults.
 */
package com.zallalor.timber.fragments.Videos;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.videoPlayer.VideoPlayerActivity;
import com.brinedor.videoplayer.R;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class SearchVideoAdapter extends RecyclerView.Adapter {
    private Activity mContext;
    /**
     * Empty until updateSearchResults is called. Every element must be a SearchModel, since
     * binding and clicks cast to it.
     */
    private List searchResults = Collections.emptyList();
    private MemoryCache memoryCache;

    public SearchVideoAdapter(Activity context){
        mContext = context;
        memoryCache = ImageLoader.getInstance().getMemoryCache();
    }

    /**
     * Swaps the reference without notifying, so displayed rows change only once the RecyclerView
     * is told about the change.
     */
    public void updateSearchResults(List searchResults) {
        this.searchResults = searchResults;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new SearchVideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        SearchVideoViewHolder searchVideoViewHolder = (SearchVideoViewHolder)viewHolder;
        searchVideoViewHolder.position = i;
        SearchModel model = (SearchModel)searchResults.get(i);
        searchVideoViewHolder.title.setText(model.title);
        searchVideoViewHolder.duration.setText(model.durationText);
        // Uses the same path + "_" key that HistoryFragment's LoadVideo fills. This adapter only
        // reads the cache, so an uncached video shows the placeholder.
        if(memoryCache.get(model.path+"_") == null){
            searchVideoViewHolder.thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.imageplaceholder));
        }else {
            searchVideoViewHolder.thumbnail.setImageBitmap(memoryCache.get(model.path+"_"));
        }
    }

    @Override
    public int getItemCount() {
        return searchResults.size();
    }

    class SearchVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public int position;
        public View rootView;
        ImageView item_menu;
        ImageView thumbnail;
        TextView title,resolution,duration;

        public SearchVideoViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.jy_video_rootView);
            thumbnail = itemView.findViewById(R.id.jy_videoThumbnail);
            title = itemView.findViewById(R.id.jy_videotitle);
            rootView.setOnClickListener(this);
            item_menu = itemView.findViewById(R.id.popup_menu);
            // INVISIBLE keeps the menu icon's and resolution's space, so rows line up with the
            // history list's layout.
            item_menu.setVisibility(View.INVISIBLE);
            resolution = itemView.findViewById(R.id.jy_videoresolutioin);
            resolution.setVisibility(View.INVISIBLE);
            duration = itemView.findViewById(R.id.jy_videoduration);
        }

        @Override
        public void onClick(View v) {
            // position was stored at bind time. Starting the player with a nonzero position
            // requires the saved text to parse as a long.
            SearchModel model = (SearchModel) searchResults.get(position);
            File file = new File(model.path);
            Uri uri = Uri.fromFile(file);
            HistoryModel hmodel = VideoUtils.getTheRecord(mContext, model.path);
            VideoModel videoModel = new VideoModel(model.path);
            if(hmodel != null){
                if(!hmodel.position.equals("0")){
                    long openedPosition = Long.parseLong(hmodel.position);
                    VideoPlayerActivity.start(mContext,uri,videoModel,openedPosition);
                }else {
                    VideoPlayerActivity.start(mContext,uri,videoModel);
                }
            }else {
                VideoPlayerActivity.start(mContext,uri,videoModel);
            }
            // The record is written with position "0" after the player starts.
            HistoryModel historyModel = new HistoryModel(model.path,"0");
            VideoUtils.insertHistory(mContext,historyModel);
        }
    }
}
