/*
 * Binds a list of VideoSaveModel entries to list rows, showing the wrapped VideoModel's name,
 * resolution and duration. It also shows a thumbnail that the shared VideoThumbnailLoader builds
 * from the entry's newPath. Each clickable view in a row carries its row index as a tag, and
 * onClick maps it back to an entry through getModel and getRowPosition. The entry then goes to the
 * EditVideoListener as "Edit" for the apply button, or as "Play" for the row or its icon. A row
 * click also stores the selected index, which setCurrentIndex can set directly and getCurrentIndex
 * reads.
 */
package com.brinedor.CustomCodeBox;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinedor.comlib.TCommUtil;
import com.brinedor.videoPlayer.util.VideoThumbnailLoader;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.fragments.Videos.VideoModel;

import java.util.ArrayList;
import java.util.List;

public class SaveDataAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private ArrayList<VideoSaveModel> items;
    /**
     * -1 means no row is selected; getCurrentIndex reports that case as 0.
     */
    private int mSelectedPosition = -1;
    private   VideoSaveModel mSelectedModel = null;
    /**
     * Holder of the row bound at mSelectedPosition; updateSelectedHolder replaces it whenever that
     * row is bound again.
     */
    private Holder mSelectedHolder = null;
    private EditVideoListener editListener;

    private VideoThumbnailLoader mThumbLoader;
    private boolean btnIsApply = false;



    /**
     * View lookups made once per inflated row and stored as the row view's tag, so a recycled row
     * skips findViewById.
     */
    private static class Holder {
        public FrameLayout cell;
        public RelativeLayout lineBg;
        public TextView titleText;
        public ImageView imgIcon;
        public TextView resolutionText;
        public TextView durationText;
        public ImageView apply;
    }

    public SaveDataAdapter(Context context) {
        mContext = context;

        mThumbLoader =  VideoThumbnailLoader.getIns();

    }

    public void setEditVideoListener(EditVideoListener listener) {
        editListener = listener;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both count as 0 rows.
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list; otherwise position is not range-checked here.
        return (items != null && items.size() > 0) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public List<VideoSaveModel> getDataList() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // items is read without a null check; the adapter view asks only for positions below
        // getCount, which is 0 while items is null or empty.
        VideoSaveModel info = items.get(position);
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.save_video_list, parent, false);

            holder = new Holder();
            holder.cell = convertView.findViewById(R.id.music_item);
            holder.lineBg = convertView.findViewById(R.id.music_line);
            holder.titleText = convertView.findViewById(R.id.txt_title);

            holder.imgIcon = convertView.findViewById(R.id.img_icon);

            holder.resolutionText = convertView.findViewById(R.id.music_singer);
            holder.durationText = convertView.findViewById(R.id.music_info);
            holder.apply = convertView.findViewById(R.id.apply);

            // The adapter itself handles all three click targets, and the listeners are attached
            // once per inflated row, not on each rebind.
            holder.imgIcon.setOnClickListener(this);
            holder.apply.setOnClickListener(this);
            holder.cell.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        if (info != null) {
            setHoldViewByInfo(holder, info, position);
        }

        return convertView;
    }

    private void setHoldViewByInfo(Holder holder, VideoSaveModel info, int position) {
        if (info == null || holder == null) {
            return;
        }
        VideoModel model = info.model;

        if (model == null) {
            return;
        }


        holder.titleText.setText(model.name);

        holder.resolutionText.setText(model.resolution);

        holder.durationText.setText(model.durationText);

            // The apply button is made visible on every bind, so a recycled row always shows it.
            holder.apply.setVisibility(View.VISIBLE);

        // getModel and getRowPosition read these tags to map a click back to its row.
        holder.cell.setTag(position);
        holder.apply.setTag(position);
        holder.imgIcon.setTag(position);

            // The thumbnail is taken from the moved file at newPath.
            loadThumbnail(info.newPath, info.oldPath, holder);


        updateSelectedHolder(holder, info, position);
    }

    private void updateSelectedHolder(Holder holder, VideoSaveModel model, int position) {
        if (model == null) {
            return;
        }

        if (mSelectedPosition == position) {

            mSelectedHolder = holder;


        }

    }

    /**
     * Fills the ImageView only when its image_loader_url tag is absent or equals the id the loader
     * reports; a view tagged with a different id is left unchanged. A null bitmap falls back to
     * the icon_video drawable.
     */
    private VideoThumbnailLoader.ThumbnailListener thumbnailListener = new VideoThumbnailLoader.ThumbnailListener() {
        @Override
        public void onThumbnailLoadCompleted(String id, ImageView iv, Bitmap icon) {
            Object tag = iv.getTag(R.id.image_loader_url);
            if (tag == null || (tag != null && tag.equals(id))) {
                if (icon != null) {
                    iv.setImageBitmap(icon);
                } else {
                    iv.setImageResource(R.drawable.icon_video);
                }
            }
        }
    };

    private void loadThumbnail(String newPath, String oldPath, Holder holder) {


        // The requested thumbnail size comes from 120 and 80 passed through TCommUtil.dip2px with
        // this adapter's context.
        int width = TCommUtil.dip2px(mContext, 120);
        int height = TCommUtil.dip2px(mContext, 80);

        mThumbLoader.display("", newPath,
                holder.imgIcon, width, height,
                thumbnailListener);
    }

    /**
     * A null or empty list is ignored: the previous items stay in place and no refresh is
     * requested. A non-empty list is kept by reference and not copied.
     */
    public void setItems(ArrayList<VideoSaveModel> items) {
        if (items != null && items.size() > 0) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the clicked view's id, which identifies which of the three row targets was
        // tapped.
        switch (v.getId()) {


            // The apply button reports the entry as "Edit" and does not change the selected
            // position.
            case R.id.apply: {
                btnIsApply = true;
                editVideo(v);
            }

            break;

            // The row and its icon share one branch: both update the selection and report the
            // entry as "Play".
            case R.id.music_item:
            case R.id.img_icon:
                btnIsApply = false;
                onItemClicked(v);
                break;


            default:
                break;
        }
    }

    private void editVideo(View v) {
        mSelectedModel = getModel(v);

        if (editListener != null) {
            // Nothing is reported when no listener is set, when the tag maps to no entry, or when
            // the entry's newPath is null.
            if (mSelectedModel != null && mSelectedModel.newPath != null) {
                editListener.onSelectedVideo(mSelectedModel, "Edit",v);
            }

        }

    }

    /**
     * Returns -1 when the tag is not an Integer or lies outside the list; for example, tag 3 with
     * two items gives -1.
     */
    public int getRowPosition(View v) {
        int position = -1;
        Object pos = v.getTag();
        if (pos != null && pos instanceof Integer) {
            position = (Integer) pos;
            if (position < 0 || position >= items.size()) {
                position = -1;
            }
        }
        return position;
    }

    private void onItemClicked(View v) {
        // An out-of-range tag stores -1 here, which clears the selection.
        mSelectedPosition = getRowPosition(v);
        mSelectedModel = getModel(v);


        if (editListener != null) {
            if (mSelectedModel != null && mSelectedModel.newPath != null) {
                editListener.onSelectedVideo(mSelectedModel, "Play", v);
            }
        }

    }

    public interface EditVideoListener {
        void onSelectedVideo(VideoSaveModel video, String type, View v);
    }

    public void setCurrentIndex(int index) {
        mSelectedPosition = index;
    }

    public int getCurrentIndex() {
        // Never returns a negative value; -1 (no selection) is reported as 0.
        return mSelectedPosition > -1 ? mSelectedPosition:0;
    }

    /**
     * Uses the same tag checks as getRowPosition and returns null wherever that method would give
     * -1.
     */
    public VideoSaveModel  getModel(View v) {
        int position = -1;
        Object pos = v.getTag();
        if (pos != null && pos instanceof Integer) {
            position = (Integer) pos;
            if (position < 0 || position >= items.size()) {
                position = -1;
            }
        }
        return position != -1 ? items.get(position) : null;
    }

}
