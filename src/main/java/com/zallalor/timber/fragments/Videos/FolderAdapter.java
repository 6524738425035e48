/*
 * Binds a list of FileModel entries to rows showing name, size text and an icon chosen by kind,
 * and reports row taps to an OnRecyclerViewListener. Each holder stores the position it was last
 * bound to, and its click handler passes that position to onItemClick. On every bind, the theme
 * key from Helpers sets the title color through Config.textColorPrimary.
 */
package com.zallalor.timber.fragments.Videos;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.utils.Helpers;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, so changes to the caller's list appear after a notify; a null list gives
     * zero rows.
     */
    private List<FileModel> fileModels = null;
    private String ateKey;
    private Context mContext;
    private OnRecyclerViewListener onRecyclerViewListener;

    public FolderAdapter(Context context, List<FileModel> data) {
        fileModels = data;
        mContext = context;
        // Without a context the key falls back to "light_theme" instead of calling Helpers.
        ateKey = context == null ? "light_theme" : Helpers.getATEKey(context);
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so layout params are set by hand to full width and wrapped
        // height.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_list_view_item,null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new FolderHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FolderHolder holder = (FolderHolder)viewHolder;
        // Must be refreshed on every bind because holders are reused for other rows, and onClick
        // reports this value.
        holder.position = position;

        FileModel fileModel = fileModels.get(position);
        holder.fileFolderNameText.setText(fileModel.name);
        holder.fileFolderSizeText.setText(fileModel.size);

        // Directories always get the folder icon. Files are matched by MIME prefix in the order
        // audio, image, video, text, and get the default icon when none matches or mimeType is
        // null.
        if(fileModel.isDirectory){
            holder.fileFolderIcon.setImageResource(R.drawable.icon_folderblue);
        }else {
            if(fileModel.isAudio()){
                holder.fileFolderIcon.setImageResource(R.drawable.icon_mp3);
            }else if(fileModel.isPicture()){
                holder.fileFolderIcon.setImageResource(R.drawable.icon_png);
            }else if(fileModel.isVideo()){
                holder.fileFolderIcon.setImageResource(R.drawable.icon_avi);
            }else if(fileModel.isText()){
                holder.fileFolderIcon.setImageResource(R.drawable.icon_text);
            }else{
                holder.fileFolderIcon.setImageResource(R.drawable.icon_default);
            }
        }

        // Set on every bind, so a reused row always carries the theme's primary text color.
        holder.fileFolderNameText.setTextColor(Config.textColorPrimary(mContext,ateKey));
    }

    @Override
    public int getItemCount() {
        return fileModels != null ? fileModels.size() : 0;
    }

    /**
     * Only the root view listens for clicks; the overflow button and right-hand text are hidden in
     * the constructor.
     */
    class FolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public View rootView;
        public ImageView fileFolderIcon;
        public TextView fileFolderNameText;
        public TextView fileFolderSizeText;
        public TextView rightSubText;
        public ImageButton overflowButton;

        public int position;

        public FolderHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.jy_folder_root);
            rootView.setOnClickListener(this);
            fileFolderIcon = itemView.findViewById(R.id.listViewLeftIcon);
            fileFolderSizeText = itemView.findViewById(R.id.listViewSubText);
            fileFolderNameText = itemView.findViewById(R.id.listViewTitleText);
            overflowButton = itemView.findViewById(R.id.listViewOverflow);
            rightSubText = itemView.findViewById(R.id.listViewRightSubText);

            // Scales the icon to half its width and 55% of its height.
            fileFolderIcon.setScaleX(0.5f);
            fileFolderIcon.setScaleY(0.55f);
            rightSubText.setVisibility(View.INVISIBLE);
            overflowButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            if(onRecyclerViewListener != null){
                // Only the position carries data here; the view arguments are null and the id is
                // 0, so listeners must not rely on them.
                onRecyclerViewListener.onItemClick(null,null,position,0L);
            }
        }
    }
}
