/*
 * Shows the videos of a single collection, one row each with a thumbnail, name, resolution and
 * duration text. The list passed to the constructor is kept and read directly, so changes to it
 * show up after a notify. getTextToShowInBubble gives the video name for a position to the
 * BubbleTextGetter interface. Each holder remembers its bound position. It sends taps on the row,
 * or on the row's menu view, to the registered listener, which has one callback for each case.
 */
package com.zallalor.timber.fragments.Videos;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.videoplayer.R;
import com.zallalor.timber.widgets.BubbleTextGetter;

import java.util.ArrayList;

public class CollectionVideoAdapter extends RecyclerView.Adapter implements BubbleTextGetter {

    private Context context;
    private OnRecyclerViewListener onRecyclerViewListener;
    private LayoutInflater inflater;
    /**
     * Holds the constructor's list by reference; this adapter never replaces or copies it.
     */
    private ArrayList<VideoModel> videoList;

    public CollectionVideoAdapter(Context context,ArrayList<VideoModel> list) {
        this.context = context;
        this.videoList=list;
        inflater = LayoutInflater.from(this.context);
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with a null parent, so the row's width comes from the params set just below,
        // not from the XML root.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video,null);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int i) {

        VideoViewHolder holder = (VideoViewHolder) viewholder;
        holder.position=i;
        VideoModel model= videoList.get(i);
        holder.title.setText(model.name);
        holder.resolution.setText(model.resolution);
        holder.duration.setText(model.durationText);
        // A video with no bitmap yet shows the placeholder image.
        if(videoList.get(i).bitmap==null) holder.thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.imageplaceholder));
        else holder.thumbnail.setImageBitmap(videoList.get(i).bitmap);
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        // pos must lie in 0 to size minus 1, or get throws IndexOutOfBoundsException.
        return videoList.get(pos).name;
    }

    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView thumbnail;
        TextView title;
        TextView resolution;
        TextView duration;
        ImageView item_menu;
        public int position;
        public View rootView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.jy_video_rootView);
            thumbnail=itemView.findViewById(R.id.jy_videoThumbnail);
            title=itemView.findViewById(R.id.jy_videotitle);
            // The root view and the menu view both use this holder as their listener, and onClick
            // tells them apart by view id.
            rootView.setOnClickListener(this);
            item_menu = itemView.findViewById(R.id.popup_menu);
            item_menu.setOnClickListener(this);
            resolution=itemView.findViewById(R.id.jy_videoresolutioin);
            duration=itemView.findViewById(R.id.jy_videoduration);
        }

        @Override
        public void onClick(View v) {
            // Clicks from views with any other id fall through and do nothing.
            switch (v.getId()){
                case R.id.popup_menu:
                    if (onRecyclerViewListener != null) {
                        // The tapped menu view itself is passed along with the position.
                        onRecyclerViewListener.item_menuBtnClicked(position, v);
                    }
                    break;
                case R.id.jy_video_rootView:
                    if (onRecyclerViewListener != null) {
                        onRecyclerViewListener.itemClicked(position);
                    }
                    break;
            }
        }
    }
    /**
     * itemClicked handles taps on the whole row, and item_menuBtnClicked handles taps on the menu
     * view and also receives that view.
     */
    interface OnRecyclerViewListener{
        void itemClicked(int position);
        void item_menuBtnClicked(int position, View view);
    }
}
