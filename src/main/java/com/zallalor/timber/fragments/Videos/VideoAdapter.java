/*
 * Binds a list of VideoModel objects to RecyclerView rows, inflating one item_video row per holder
 * and filling its title, resolution, duration, thumbnail and progress bar from the model at that
 * position. The list is replaced as a whole through updateVideoList and starts empty, so the item
 * count is zero until a list is supplied. Each holder remembers the position it was last bound to,
 * and its click handler passes row taps and menu-button taps, with that position, to the one
 * registered OnRecyclerViewListener if there is one.
 */
package com.zallalor.timber.fragments.Videos;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinedor.videoplayer.R;
import com.zallalor.timber.widgets.BubbleTextGetter;

import java.util.Collections;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter implements BubbleTextGetter {
    Context context;

    private OnRecyclerViewListener onRecyclerViewListener;

    /**
     * Raw List whose elements are cast to VideoModel on every read; it starts as an immutable
     * empty list so getItemCount returns 0 before any update.
     */
    List videoList = Collections.emptyList();

    LayoutInflater layoutInflater;

    public VideoAdapter(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(this.context);
    }

    public void setOnRecyclerViewListener(VideoAdapter.OnRecyclerViewListener onRecyclerViewListener){
        this.onRecyclerViewListener = onRecyclerViewListener;
    }
    /**
     * Only swaps the reference; nothing here notifies the RecyclerView, so rows change only when
     * the caller triggers a refresh.
     */
    public void updateVideoList(List videoList){
        this.videoList = videoList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video, null);
        // The row is inflated without a parent, so its width and height are set here explicitly:
        // full parent width, height wrapping the content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );
        view.setLayoutParams(lp);

        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoViewHolder viewHolder = (VideoViewHolder) holder;
        // Stored so onClick reports the row this holder currently shows; it is overwritten
        // whenever the holder is rebound to another row.
        viewHolder.position = position;
        VideoModel model = (VideoModel) videoList.get(position);
        viewHolder.title.setText(model.name);
        viewHolder.resolution.setText(model.resolution);

        viewHolder.duration.setText(model.durationText);

        // A model with no bitmap gets the placeholder drawable, so a recycled holder does not keep
        // showing an earlier row's thumbnail.
        if (model.bitmap == null) {
            viewHolder.thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.imageplaceholder));
        } else {
            viewHolder.thumbnail.setImageBitmap(model.bitmap);
        }
        // The bar appears only when part of the video has been watched (progress as a whole
        // percentage from VideoModel.setopenedPosition); zero hides it with GONE so it takes no
        // space.
        if (model.progress > 0) {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setProgress(model.progress);
        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        // The bubble text for a position is that video's name, read from the same list the rows
        // are bound from.
        return ((VideoModel) videoList.get(pos)).name;
    }

    /**
     * ViewHolder类
     */
    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public int position;
        public View rootView;
        ImageView thumbnail;
        TextView title,resolution,duration;
        ImageView item_menu;
        ProgressBar progressBar;
        /**
         * Looks up the row's views once; both the root view and the popup_menu button send their
         * clicks to this holder's onClick.
         */
        public VideoViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.jy_video_rootView);
            thumbnail = itemView.findViewById(R.id.jy_videoThumbnail);
            title = itemView.findViewById(R.id.jy_videotitle);
            rootView.setOnClickListener(this);

            item_menu = itemView.findViewById(R.id.popup_menu);
            item_menu.setOnClickListener(this);

            resolution = itemView.findViewById(R.id.jy_videoresolutioin);
            duration = itemView.findViewById(R.id.jy_videoduration);
            progressBar = itemView.findViewById(R.id.jy_video_progressBar);
        }

        @Override
        public void onClick(View v) {
            // Dispatches on the clicked view's id; each branch checks for a null listener, so
            // clicks before setOnRecyclerViewListener is called do nothing.
            switch (v.getId()){
                case R.id.jy_video_rootView:
                    if(onRecyclerViewListener != null){
                        onRecyclerViewListener.itemClicked(position);
                    }
                    break;
                case R.id.popup_menu:
                    if(onRecyclerViewListener != null){
                        onRecyclerViewListener.item_menuBtnClicked(position,v);
                    }
                    break;
            }
        }
    }

    /**
     * Callback for a row tap (position only) and a menu-button tap (position plus the tapped
     * view).
     */
    interface OnRecyclerViewListener{
        void itemClicked(int position);
        void item_menuBtnClicked(int position, View view);
    }
}
