package com.zallalor.timber.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.utils.Helpers;

import java.io.File;
import java.util.List;

/**
 * Files / Folders list view adapter
 */
class FoldersListViewAdapter extends BaseAdapter {

    /**
     * Position of the item whose overflow menu was opened
     */
    private int mItemPosition;

    /**
     * A null list counts as zero rows.
     */
    @Override
    public int getCount() {
        return fileModels != null ? fileModels.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return fileModels != null ? fileModels.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        /**
         * Create a list view item view holder for reuse
         */
        FoldersViewHolder viewHolder;

        if(view == null) {

            /**
             * Inflate a list view item
             */
            view = LayoutInflater.from(mContext).inflate(R.layout.folder_list_view_item, viewGroup, false);

            /**
             * Create a new view holder for this list item
             */
            viewHolder = new FoldersViewHolder();

            /**
             * Get the file / folder icon
             */
            viewHolder.fileFolderIcon = view.findViewById(R.id.listViewLeftIcon);

            /**
             * Get the file / folder size
             */
            viewHolder.fileFolderSizeText = view.findViewById(R.id.listViewSubText);

            /**
             * Get the file / folder name
             */
            viewHolder.fileFolderNameText = view.findViewById(R.id.listViewTitleText);

            /**
             * Get the list view item overflow button
             */
            viewHolder.overflowButton = view.findViewById(R.id.listViewOverflow);

            /**
             * Get the right sub text
             */
            viewHolder.rightSubText = view.findViewById(R.id.listViewRightSubText);

            /**
             * Set the icon scale
             */
            viewHolder.fileFolderIcon.setScaleX(0.5f);
            viewHolder.fileFolderIcon.setScaleY(0.5f);

            /**
             * Hide the right sub text
             */
            viewHolder.rightSubText.setVisibility(View.INVISIBLE);

            /**
             * Keep the overflow button from taking focus away from the list item
             */
            viewHolder.overflowButton.setFocusable(false);
            viewHolder.overflowButton.setFocusableInTouchMode(false);

            /**
             * Set the overflow button onclick listener
             */
            viewHolder.overflowButton.setOnClickListener(overflowClickListener);

            viewHolder.overflowButton.setVisibility(View.INVISIBLE);

            /**
             * Finish by storing the view holder as a tag in the view
             */
            view.setTag(viewHolder);
        } else {

            /**
             * Recover the viewholder from the tags
             */
            viewHolder = (FoldersViewHolder) view.getTag();
        }

        // No null check is needed here because getView is only asked for positions below
        // getCount(), which is 0 for a null list.
        final FileModel fileModel = fileModels.get(position);
        
        /**
         * Set the file / folder name
         */
        viewHolder.fileFolderNameText.setText(fileModel.name);

        /**
         * Set the file size
         */
        viewHolder.fileFolderSizeText.setText(fileModel.size);

        /**
         * Set the file / folder icon
         */
        if(fileModel.isDirectory) {
            viewHolder.fileFolderIcon.setImageResource(R.drawable.icon_folderblue);
        } else if(fileModel.isAudio()) {
            viewHolder.fileFolderIcon.setImageResource(R.drawable.icon_mp3);
        } else if(fileModel.isPicture()) {
            viewHolder.fileFolderIcon.setImageResource(R.drawable.icon_png);
        } else if(fileModel.isVideo()) {
            viewHolder.fileFolderIcon.setImageResource(R.drawable.icon_avi);
        } else if(fileModel.isText()) {
            viewHolder.fileFolderIcon.setImageResource(R.drawable.icon_text);
        } else {
            viewHolder.fileFolderIcon.setImageResource(R.drawable.icon_default);
        }

        /**
         * Set the theme color
         */
        viewHolder.fileFolderNameText.setTextColor(Config.textColorPrimary(mContext, ateKey));

        /**
         * Keep the item position as a tag
         */
        view.setTag(R.id.key, position);

        return view;
    }

    static class FoldersViewHolder {
        public ImageView fileFolderIcon;
        public TextView fileFolderNameText, fileFolderSizeText, rightSubText;
        public ImageButton overflowButton;
    }

    /**
     * Overflow button click listener
     */
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            /**
             * Create a new popup menu
             */
            PopupMenu popupMenu = new PopupMenu(mContext, view);

            /**
             * Inflate the folder overflow menu
             */
            popupMenu.inflate(R.menu.file_folder_overflow_menu);

            /**
             * Set popup menu click listener
            */
            popupMenu.setOnMenuItemClickListener(popupMenuItemClickListener);

            // The button's direct parent must be the row view carrying the R.id.key position tag;
            // any other parent gives a null tag and the int cast throws.
            mItemPosition = (int)((View) view.getParent()).getTag(R.id.key);

            /**
             * Show the popup menu
             */
            popupMenu.show();
        }
    };

    private PopupMenu.OnMenuItemClickListener popupMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            // Uses the position from the most recent overflow tap.
            final FileModel fileModel = fileModels.get(mItemPosition);

            switch (menuItem.getItemId()) {

                case R.id.delete:
                    // File.delete() returns false for a non-empty directory or on failure; then
                    // the list is not refreshed and nothing is reported.
                    if(new File(fileModel.path).delete()) {
                        mFragment.refreshListView();
                    }
                    break;
                case R.id.play:
                    mFragment.play(fileModel);
                    break;
            }

            // Returning false reports the menu click as not consumed.
            return false;
        }
    };

    /**
     * ListViewAdapter
     *
     * @param fileModels
     */
    public FoldersListViewAdapter(Context context, FilesFoldersFragment fragment, List<FileModel> fileModels) {

        /**
         * Keep the list view models to be used in
         * getView() method along with the notifyDataSetChanged()
         */
        this.fileModels = fileModels;

        /**
         * Store the context for late use
         */
        mContext = context;

        /**
         * Keep the fragment to perform action such
         * as playing files and refreshing the list view
         */
        mFragment = fragment;

        // With no context, the light theme key is used for text colours.
        ateKey = (context == null ? "light_theme" : Helpers.getATEKey(context));

    }

    private List<FileModel> fileModels;
    private Context mContext;
    private FilesFoldersFragment mFragment;
    private String ateKey;
}
