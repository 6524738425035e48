/*
 * Lists downloads that are still in progress, showing each one's icon, title, progress ring and
 * status text, and lets the user pause, resume or remove them. Progress arrives through
 * setMusicDownloadProgress, which stores one DownloadProgress per item in a map. Rows read that
 * map back in showDataInfo when getView draws them. The control button pauses or resumes through
 * DownloadManager. Tapping a row opens a dialog whose first entry removes the download, and the
 * swipe menu's delete item removes it too. Each successful change calls notifyDataSetChanged so
 * the rows redraw from the items' current status.
 */
package com.brinedor.videoDownloadSimple;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brinedor.commonlibrary.swipemenulistview.SwipeMenu;
import com.brinedor.commonlibrary.swipemenulistview.SwipeMenuCreator;
import com.brinedor.commonlibrary.swipemenulistview.SwipeMenuItem;
import com.brinedor.commonlibrary.swipemenulistview.SwipeMenuListView;
import com.brinedor.util.FileTraversalManager;
import com.brinedor.videoplayer.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadingAdapter  extends DownloadListAdapter
        implements SwipeMenuListView.OnMenuItemClickListener,
                SwipeMenuCreator {

    private static final String TAG = "DownloadingAdapter";

    /**
     * Control-button icon shown while a download runs, when tapping it pauses.
     */
    private static final int RES_DW_PAUSE_ID = R.drawable.cell_pause_download;
    /**
     * Control-button icon shown for suspended or failed downloads, when tapping it resumes.
     */
    private static final int RES_DW_START_ID = R.drawable.cell_download;

    /**
     * Holds the last reported progress of one download. showDataInfo divides the sizes by 1024
     * twice to show MB, and prints the speed as it is next to a KB/s label.
     */
    class DownloadProgress {
        public int percent = 0;
        public int downloadedSize = 0;
        public int totalSize = 0;
        public float speed = 0.f;

        public DownloadProgress(int percent, int downloadedSize, int totalSize, float speed) {
            this.percent = percent;
            this.speed = speed;
            this.downloadedSize = downloadedSize;
            this.totalSize = totalSize;
        }
    }

    /**
     * Latest progress per item, written by setMusicDownloadProgress and read while rows draw. Both
     * sides synchronize on this map object. Lookups rely on MusicModel's equals and hashCode.
     */
    private Map<MusicModel, DownloadProgress> downloadProgressMap = new HashMap<>();
    private DownloadManager downloadManager = null;

    public DownloadingAdapter(Context context) {
        super(context);
        downloadManager = DownloadManager.getInstance(context);
    }


    /**
     * Handles the swipe-menu delete. create adds only one item, so the menu index is not checked.
     * The list redraws only when DownloadManager reports that the removal succeeded.
     */
    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        MusicModel music = (MusicModel)getItem(position);
        if (music != null){
            if (downloadManager.removeDownload(music)){
                notifyDataSetChanged();
            }
        }
        return false;
    }

    /**
     * Builds each row's swipe menu: a single red delete item whose 20 dp width is converted to
     * pixels by dp2px.
     */
    @Override
    public void create(SwipeMenu menu) {

        // create "delete" item
        SwipeMenuItem deleteItem = new SwipeMenuItem(
                getContext());
        // set item background
        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                0x3F, 0x25)));
        // set item width
        deleteItem.setWidth(dp2px(20));
        deleteItem.setIcon(R.drawable.item_btn_delete);
        // add to menu
        menu.addMenuItem(deleteItem);
    }

    /**
     * Converts dp to pixels with the screen's display metrics and truncates the result; for
     * example, 20 dp at density 2.0 gives 40.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected List<MusicModel> getMusicList() {
        // Supplies the row data from DownloadManager's list of downloads in progress.
        return DownloadManager.getInstance(null).getDownloadingList();
    }

    /**
     * Replaces any earlier snapshot for the same item. Nothing is redrawn here, so the new values
     * appear only on the row's next redraw.
     */
    public void setMusicDownloadProgress(MusicModel music, int percent, int downloadedSize, int totalSize,  float speed) {
        synchronized (downloadProgressMap) {
            downloadProgressMap.put(music, new DownloadProgress(percent, downloadedSize, totalSize, speed));
            Log.i(TAG, "setMusicDownloadProgress: " + music.getTitle() + "---" + percent);
        }
    }

    /**
     * Returns null when no progress has been reported for the item yet; showDataInfo treats that
     * as all zeros.
     */
    public DownloadProgress getMusicDownloadProgress(MusicModel music){
        synchronized (downloadProgressMap){
            DownloadProgress downloadProgress = downloadProgressMap.get(music);
            Log.i(TAG, "getMusicDownloadProgress: " + music.getTitle() + "---" + downloadProgress);
            return downloadProgress;
        }
    }

    /**
     * Reuses a recycled row and the holder stored in its tag, or else inflates the layout and
     * caches its children in a new holder. Every call refills the row and rebinds its click
     * listener, because a recycled row may have shown another download.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadingItemHolder itemHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.music_item_downloading, null);
            itemHolder = new DownloadingItemHolder();
            itemHolder.mImageView = convertView.findViewById(R.id.music_item_imageview_icon);
            itemHolder.mTipView = convertView.findViewById(R.id.music_item_imageview_tip);
            itemHolder.mTitleView = convertView.findViewById(R.id.music_item_title);
            itemHolder.mDescView = convertView.findViewById(R.id.music_item_desc);
            itemHolder.progressBar = convertView.findViewById(R.id.music_item_loading_bar);
            itemHolder.downloadControlBtn = convertView.findViewById(R.id.download_ctrl);
            itemHolder.hideOPView = convertView.findViewById(R.id.hide_operation_view);

            convertView.setTag(itemHolder);
        } else {
            itemHolder = (DownloadingItemHolder)convertView.getTag();
        }

        showDataInfo(position, itemHolder);

        final MusicModel music = (MusicModel)getItem(position);
        if (music != null) {
            convertView.setClickable(true);
            convertView.setOnClickListener(new OPClickListener(music));
        }

        return convertView;
    }

    /**
     * Fills a row from the item's current status and progress. The placeholder icon is the BT icon
     * for BT downloads; otherwise it is the video or music icon, chosen from the title by
     * FileTraversalManager.isVideoMediaType.
     */
    public void showDataInfo(int position, DownloadingItemHolder itemHolder) {
        final MusicModel music = (MusicModel)getItem(position);

        if (music != null) {
            if (!music.isBTDownload()){
                if (FileTraversalManager.isVideoMediaType(music.getTitle())) {
                    displayImageView(itemHolder.mImageView, music.getIconUrl(), R.drawable.icon_video);
                }else {
                    displayImageView(itemHolder.mImageView, music.getIconUrl(), R.drawable.icon_music);
                }
            } else{
                displayImageView(itemHolder.mImageView, music.getIconUrl(), R.drawable.bt_default);
            }
            // The listener is rebuilt on every bind so it always acts on the item now shown in
            // this row.
            itemHolder.downloadControlBtn.setOnClickListener(new DownloadCtrlClickListener(music));
            itemHolder.mTitleView.setText(music.getTitle());
            DownloadProgress downloadProgress = getMusicDownloadProgress(music);
            if (downloadProgress == null){
                downloadProgress = new DownloadProgress(0, 0, 0, 0.f);
            }
            itemHolder.progressBar.setProgress(downloadProgress.percent);

            // Hidden on every bind and shown again only for failures, so a recycled row that once
            // showed a failure does not keep the warning.
            itemHolder.mTipView.setVisibility(View.INVISIBLE);

            String desc = "";
            // Any status other than the three cases below leaves the text empty and keeps the
            // control icon last set on this row.
            switch (music.getStatus()) {
                case DOWNLOADING: {
                    itemHolder.downloadControlBtn.setImageResource(RES_DW_PAUSE_ID);
                    // Zero percent means nothing has been reported yet, so the row shows a
                    // connecting message instead of sizes of zero.
                    if (downloadProgress.percent == 0){
                        desc = "Connectting...";
                    }else {
                        // For example, 1572864 of 10485760 bytes at speed 0.05 gives "1.5/10.0 MB
                        // (0.0KB/s)" in a locale that uses a decimal dot.
                        desc = String.format("%s/%s MB  (%sKB/s)",
                                floatToString(downloadProgress.downloadedSize / 1024.f / 1024.f),
                                floatToString(downloadProgress.totalSize / 1024.f / 1024.f),
                                floatToString(downloadProgress.speed));
                    }
                    break;
                }
                case SUSPEND:{
                    // A paused download with no progress says Paused; otherwise it keeps showing
                    // the sizes and the last reported speed.
                    if (downloadProgress.percent == 0) {
                        desc = "Paused";
                    }else {
                        desc = String.format("%s/%s MB  (%sKB/s)",
                                floatToString(downloadProgress.downloadedSize / 1024.f / 1024.f),
                                floatToString(downloadProgress.totalSize / 1024.f / 1024.f),
                                floatToString(downloadProgress.speed));
                    }

                    itemHolder.downloadControlBtn.setImageResource(RES_DW_START_ID);
                    break;
                }
                case FAILURE: {
                    itemHolder.downloadControlBtn.setImageResource(RES_DW_START_ID);
                    itemHolder.mTipView.setVisibility(View.VISIBLE);
                    desc = "Download Failed! Click download try again.";
                    break;
                }
            }

            itemHolder.mDescView.setText(desc);

        }
    }

    /**
     * Values under 0.1 return "0.0" directly. Other values are rounded to one decimal in the
     * default locale; for example, 2.46 gives "2.5".
     */
    private String floatToString(float data){
        if (data < 0.1){
            return "0.0";
        }
        return String.format("%.1f", data);
    }

    /**
     * Shows a list dialog built from R.array.ItemArray. Only the first entry acts: it removes the
     * download and redraws if DownloadManager succeeds. Every choice closes the dialog.
     */
    private void showPopMenu(final MusicModel music) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(getContext().getResources().getStringArray(R.array.ItemArray), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (music != null) {
                        if (downloadManager.removeDownload(music)){
                            notifyDataSetChanged();
                        }
                    }
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Row-tap listener bound to the row's item; it opens the pop-up menu for that item.
     */
    class OPClickListener implements View.OnClickListener, View.OnLongClickListener {

        private MusicModel music = null;

        public OPClickListener(MusicModel music){
            this.music = music;
        }

        @Override
        public void onClick(View v) {
            showPopMenu(music);
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    class ShowHideClickListener implements View.OnClickListener{
        private DownloadingItemHolder holder = null;
        public ShowHideClickListener(DownloadingItemHolder holder){
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Chooses the action from the item's status read at tap time. A running download is paused,
     * and a suspended or failed one is resumed; any other status is ignored. When DownloadManager
     * refuses, a short toast appears and the list is not redrawn.
     */
    class DownloadCtrlClickListener implements View.OnClickListener{
        private MusicModel musicModel = null;

        public DownloadCtrlClickListener(MusicModel music){
            musicModel = music;
        }

        @Override
        public void onClick(View v) {
            MusicModel.MusicDownloadStatus status = musicModel.getStatus();
            if (status == MusicModel.MusicDownloadStatus.DOWNLOADING){
                if (downloadManager.pauseDownload(musicModel)){
                    notifyDataSetChanged();
                }else{
                    Toast.makeText(getContext(), R.string.tip_pause_failed, Toast.LENGTH_SHORT).show();
                }
            }
            else if (status == MusicModel.MusicDownloadStatus.SUSPEND
                    || status == MusicModel.MusicDownloadStatus.FAILURE){
                if (downloadManager.resumeDownload(musicModel)){
                    notifyDataSetChanged();
                }
                else{
                    Toast.makeText(getContext(), R.string.tip_resume_failed, Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

}
