/*
 * Binds a caller-owned list of VideoModel rows to item_video views for a watch-history list. Each
 * row shows the name, resolution, duration, a thumbnail or placeholder, and a progress bar that
 * appears only when progress is positive. Each view holder stores its bound position and turns
 * taps on the row or its menu icon into calls on an OnRecyclerViewListener set after construction.
 * As the ItemTouchHelperAdapter it passes swipe-dismissals to that same listener, and it supplies
 * each row's name as fast-scroll bubble text. The list is read by reference, so the caller must
 * notify the adapter after changing it.
 */
package com.zallalor.timber.fragments.Videos;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinedor.videoplayer.R;
import com.zallalor.timber.fragments.Videos.Helper.ItemTouchHelperAdapter;
import com.zallalor.timber.fragments.Videos.Helper.ItemTouchHelperViewHolder;
import com.zallalor.timber.fragments.Videos.Helper.OnStartDragListener;
import com.zallalor.timber.widgets.BubbleTextGetter;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter implements BubbleTextGetter,ItemTouchHelperAdapter{
    /**
     * Same instance passed to the constructor. The adapter never modifies it, so the item count
     * and bound rows reflect whatever the caller has put in it.
     */
    private ArrayList<VideoModel> videoList;
    private LayoutInflater inflater;
    private Context context;
    private OnRecyclerViewListener onRecyclerViewListener;
    private final OnStartDragListener mDragStartListener;

    public HistoryAdapter(ArrayList list, Context context,OnStartDragListener dragListener){
        this.videoList = list;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        mDragStartListener = dragListener;
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener){
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with a null parent drops the layout's root params, so full-width, wrap-height
        // LinearLayout params are set by hand below.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        HistoryViewHolder historyViewHolder = (HistoryViewHolder)viewHolder;
        // Recorded so the holder's click handler can report which row was tapped. It is refreshed
        // on every rebind because holders are recycled.
        historyViewHolder.position = i;
        VideoModel model = videoList.get(i);
        historyViewHolder.title.setText(model.name);
        historyViewHolder.resolution.setText(model.resolution);
        historyViewHolder.duration.setText(model.durationText);
        // bitmap stays null until HistoryFragment's background thumbnail pass fills it, so the
        // placeholder shows until that row is rebound.
        if(videoList.get(i).bitmap == null){
            historyViewHolder.thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.imageplaceholder));
        }else {
            historyViewHolder.thumbnail.setImageBitmap(videoList.get(i).bitmap);
        }
        // A progress of zero or below hides the bar with GONE, so it takes no space in the row.
        if(model.progress > 0){
            historyViewHolder.progressBar.setVisibility(View.VISIBLE);
            historyViewHolder.progressBar.setProgress(model.progress);
        }else {
            historyViewHolder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Requires setOnRecyclerViewListener to have been called, because the listener is used
        // directly. In HistoryFragment this deletes the stored record and removes the row.
        onRecyclerViewListener.itemDismiss(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Only logs and returns true, so the touch helper treats the move as done while videoList
        // keeps its order.
        jyLogUtil.i("Move","Item");
        return true;
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        return videoList.get(pos).name;
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,ItemTouchHelperViewHolder{
        public int position;
        public View rootView;
        ImageView item_menu;
        ImageView thumbnail;
        TextView title,resolution,duration;
        ProgressBar progressBar;

        public HistoryViewHolder(View itemView) {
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
            // The row and its menu icon share this listener, so the view id decides which callback
            // fires. Clicks are ignored while no listener is set.
            switch (v.getId()){
                case R.id.jy_video_rootView:
                    if(onRecyclerViewListener != null){
                        onRecyclerViewListener.itemClicked(position);
                    };
                    break;
                case R.id.popup_menu:
                    if(onRecyclerViewListener != null){
                        onRecyclerViewListener.item_menuBtnClicked(position,v);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Implemented by HistoryFragment. Every position passed is the value stored in the holder when
     * it was last bound.
     */
    interface OnRecyclerViewListener{
        void itemClicked(int position);
        void item_menuBtnClicked(int position,View v);
        void itemDismiss(int position);
    }



}
