package com.brinedor.videoPlayer.browser;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brinedor.videoPlayer.MediaWrapper;
import com.brinedor.videoplayer.R;

import org.videolan.libvlc.Media;

/**
 * Adapter for a file picker: only folders (TYPE_DIR) and subtitles (TYPE_SUBTITLE) are listed.
 */
public class FilePickerAdapter extends BaseBrowserAdapter {

    public FilePickerAdapter(BaseBrowserFragment fragment) {
        super(fragment);
    }

    @Override
    public void addItem(Media item, boolean notify, boolean top) {
        final MediaWrapper mw = new MediaWrapper(item);
        // Media failing the filter is dropped without notice, so the list holds only TYPE_DIR and
        // TYPE_SUBTITLE.
        if (filter(mw))
            addItem(mw, notify, top);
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

    private boolean filter(MediaWrapper mw) {
        return mw.getType() == MediaWrapper.TYPE_DIR || mw.getType() == MediaWrapper.TYPE_SUBTITLE;
    }

    @Override
    protected void openMediaFromView(View view) {
        final MediaViewHolder holder = (MediaViewHolder) view.getTag(R.id.layout_item);
        final MediaWrapper mw = (MediaWrapper) getItem(holder.getAdapterPosition());
        // TYPE_DIR is browsed into; anything else, which the filter limits to TYPE_SUBTITLE, is
        // handed to pickFile. The cast requires the fragment to be a FilePickerFragment.
        if (mw.getType() == MediaWrapper.TYPE_DIR)
            fragment.browse(mw, holder.getAdapterPosition(), true);
        else ((FilePickerFragment) fragment).pickFile(mw);
    }
}
