package com.brinedor.videoPlayer.browser;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.videoPlayer.MediaWrapper;
import com.brinedor.videoPlayer.VideoPlayerActivity;
import com.brinedor.videoplayer.R;

import org.videolan.libvlc.Media;

import java.util.ArrayList;

/**
 * The entries of one browsed location. A folder opens in the fragment; a video or audio file is
 * played.
 */
public class BaseBrowserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_MEDIA = 0;

    protected BaseBrowserFragment fragment;
    protected ClickHandler mClickHandler = new ClickHandler();
    private final ArrayList<MediaWrapper> mMediaList = new ArrayList<MediaWrapper>();

    public BaseBrowserAdapter(BaseBrowserFragment fragment) {
        this.fragment = fragment;
    }

    public class ClickHandler {
        public void onClick(View v) {
            openMediaFromView(v);
        }
    }

    public void addItem(Media media, boolean notify, boolean top) {
        addItem(new MediaWrapper(media), notify, top);
    }

    public void addItem(MediaWrapper mw, boolean notify, boolean top) {
        int position = top ? 0 : mMediaList.size();
        mMediaList.add(position, mw);
        if (notify)
            notifyItemInserted(position);
    }

    public void clear() {
        mMediaList.clear();
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return mMediaList.get(position);
    }

    @Override
    public int getItemCount() {
        return mMediaList.size();
    }

    public int getIconResId(MediaWrapper mw) {
        switch (mw.getType()) {
            case MediaWrapper.TYPE_DIR:
                return R.drawable.icon_folderblue;
            case MediaWrapper.TYPE_VIDEO:
                return R.drawable.icon_video;
            case MediaWrapper.TYPE_AUDIO:
                return R.drawable.icon_music;
            case MediaWrapper.TYPE_SUBTITLE:
                return R.drawable.icon_text;
            default:
                return R.drawable.icon_default;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return MediaViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final MediaViewHolder holder = (MediaViewHolder) viewHolder;
        final MediaWrapper mw = (MediaWrapper) getItem(position);
        holder.binding.setHandler(mClickHandler);
        holder.binding.setMedia(mw);
        holder.binding.setHasContextMenu(false);
        holder.binding.setType(TYPE_MEDIA);
        holder.icon.setImageResource(getIconResId(mw));
    }

    protected void openMediaFromView(View view) {
        final MediaViewHolder holder = (MediaViewHolder) view.getTag(R.id.layout_item);
        final MediaWrapper mw = (MediaWrapper) getItem(holder.getAdapterPosition());
        if (mw.getType() == MediaWrapper.TYPE_DIR)
            fragment.browse(mw, holder.getAdapterPosition(), true);
        else if (mw.getType() == MediaWrapper.TYPE_VIDEO || mw.getType() == MediaWrapper.TYPE_AUDIO)
            VideoPlayerActivity.start(view.getContext(), mw.getUri(), mw.getTitle());
    }
}
