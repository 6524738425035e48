/*
 * Shows the playback history as a swipeable list that is rebuilt each time the fragment starts.
 * reloadData matches stored history records against the device's video list on a worker thread and
 * drops records whose files are gone. It then hands the rows to a main-thread handler, which
 * refills the list shared with HistoryAdapter and starts LoadVideo to fetch thumbnails in the
 * background. Row taps, menu picks and swipes come back through the adapter's listener to play a
 * video or delete its record. The host activity must implement deleteBtnListener, which is told
 * whether any rows remain.
 */
package com.zallalor.timber.fragments.Videos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.videoDownloadSimple.MusicDownloadApp;
import com.brinedor.videoPlayer.VideoPlayerActivity;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.fragments.Videos.Helper.OnStartDragListener;
import com.zallalor.timber.fragments.Videos.Helper.SimpleItemTouchHelperCallback;
import com.zallalor.timber.widgets.DividerItemDecoration;
import com.zallalor.timber.widgets.FastScroller;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class HistoryFragment extends Fragment implements HistoryAdapter.OnRecyclerViewListener,OnStartDragListener {

    /**
     * Set to the host activity in onCreate and used for every VideoUtils call, including calls
     * from the reload thread.
     */
    public Context context;

    public RecyclerView recyclerView;

    public TextView empty_note;
    /**
     * Set in onAttach. It is told true when rows exist and false when the list becomes empty.
     */
    private deleteBtnListener deleteListener;

    private ArrayList<VideoModel> videoList;
    private HistoryAdapter historyAdapter;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Page label sent with every report event from this fragment.
     */
    private static String pageName = "History Page";

    /**
     * Latest thumbnail task. The handler cancels it before starting a new one, and onPause cancels
     * it.
     */
    private LoadVideo loadVideoTask;
    /**
     * Shared Universal Image Loader memory cache. Thumbnails are stored under filePath + "_", the
     * same key SearchVideoAdapter reads.
     */
    private MemoryCache memoryCache;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        memoryCache = ImageLoader.getInstance().getMemoryCache();
        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_history, container, false);

        empty_note = rootView.findViewById(R.id.jy_empty_note);

        recyclerView = rootView.findViewById(R.id.jy_history_recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        FastScroller fastScroller = rootView.findViewById(R.id.jy_history_fastscroller);
        fastScroller.setRecyclerView(recyclerView);

        // This one list instance is shared with the adapter and filled in place after each
        // reloadData, so it must not be reassigned.
        videoList = new ArrayList<>();
        // The fragment is passed twice: here as the OnStartDragListener, and below as the click
        // and dismiss listener.
        historyAdapter = new HistoryAdapter(videoList, context, this);
        historyAdapter.setOnRecyclerViewListener(this);
        recyclerView.setAdapter(historyAdapter);


        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));

        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(historyAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host activity implements deleteBtnListener.
        deleteListener = (deleteBtnListener)activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start keeps the list current with history written elsewhere, for
        // example after returning from the player that JumpToPlayerActivity opened.
        reloadData();
    }


    /**
     * File.exists checks and VideoUtils lookups run on a new plain thread, and results reach the
     * main thread only through handler. Example: history [A, B, C], where B is neither in the
     * video list nor on disk, gives historyVideos [A, C], rows [C, A], and rewritten history [A,
     * C].
     */
    public void reloadData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<VideoModel> rows = new ArrayList<>();
                ArrayList<VideoModel> videoModels = VideoUtils.getAllVideo(context);
                ArrayList<HistoryModel> historyModels = VideoUtils.getHistory(context);
                // If either source is null, no rows are sent and the list is left as it is.
                if(historyModels != null && videoModels != null){
                    ArrayList<VideoModel> historyVideos = new ArrayList<>();
                    ArrayList<HistoryModel> missingRecords = new ArrayList<HistoryModel>();
                    // Linear scan per record, so the cost grows with history size times video
                    // count. A match ends the scan early.
                    for(HistoryModel model:historyModels){
                        int i;
                        for(i = 0;i<videoModels.size();i++){
                            VideoModel videoModel = videoModels.get(i);
                            // Paths must match exactly, because String.equals is case-sensitive
                            // and no normalization is done.
                            if(videoModel.filePath.equals(model.path)){
                                // The position field holds the saved position as decimal text.
                                // Non-numeric text throws NumberFormatException on this thread.
                                long openedPosition = Long.parseLong(model.position);
                                // A saved position of 0 leaves the model's opened position
                                // untouched.
                                if(openedPosition != 0){
                                    videoModel.setopenedPosition(openedPosition);
                                }
                                historyVideos.add(videoModel);
                                break;
                            }

                        }
                        // i reaches size only when no break happened, meaning the path was not in
                        // the video list. Such a file is still shown if it exists on disk.
                        if(i == videoModels.size()){
                            File file = new File(model.path);
                            if(file.exists()){
                                VideoModel videoModel = new VideoModel(model.path);
                                historyVideos.add(videoModel);
                            }else {
                                missingRecords.add(model);
                            }
                        }
                    }
                    for (int i = 0;i<missingRecords.size();i++){
                        File file = new File(missingRecords.get(i).path);
                        if(file.exists()){
                            VideoModel model = new VideoModel(missingRecords.get(i).path);
                            historyVideos.add(model);
                        }
                    }
                    // Reversed copy, so the last record in the stored history becomes the first
                    // row.
                    for(int i = historyVideos.size()-1;i>=0;i--){
                        rows.add(historyVideos.get(i));
                    }
                    // List and adapter changes must happen on the main thread, so the rows are
                    // passed through the handler.
                    handler.sendMessage(handler.obtainMessage(0, rows));

                    //清理丢失的历史记录
                    if(missingRecords.size() != 0){
                        // removeAll relies on equals, which HistoryModel does not override, so
                        // exactly the instances collected in missingRecords are removed.
                        historyModels.removeAll(missingRecords);
                        VideoUtils.updateHistory(context,historyModels);
                    }
                }
            }
        }).start();

    }

    /**
     * Runs on the thread that created the fragment. After a reload it puts the rows in the list,
     * refreshes it, hides the empty note when rows exist and shows it when none do, and restarts
     * thumbnail loading.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            videoList.clear();
            videoList.addAll((ArrayList<VideoModel>) msg.obj);
            historyAdapter.notifyDataSetChanged();
            if(videoList.size() > 0){
                if(deleteListener != null){
                    deleteListener.deleteBtnUpdate(true);
                }
                empty_note.setVisibility(View.GONE);
            }else {
                empty_note.setVisibility(View.VISIBLE);
                if(deleteListener != null){
                    deleteListener.deleteBtnUpdate(false);
                }
            }
            // The old task's loop stops at its next isCancelled check, so it no longer walks rows
            // that were just replaced.
            if(loadVideoTask != null){
                loadVideoTask.cancel(true);
                loadVideoTask = null;
            }
            loadVideoTask = new LoadVideo();
            // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing it
            // on the default serial executor.
            loadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    @Override
    public void onPause() {
        // Stops thumbnail loading while the fragment is paused. The reload in onStart later starts
        // a fresh task.
        if(loadVideoTask != null){
            loadVideoTask.cancel(true);
            loadVideoTask = null;
        }
        super.onPause();
    }

    /**
     * position must still be videoList's index for videoPath. The row is removed only when
     * deleting the stored record succeeds, and notifyItemRemoved redraws just that row. An emptied
     * list shows the note and reports false to deleteListener.
     */
    public void deleteOneRecord(String videoPath, final int position){
        boolean sucessed = VideoUtils.deleteOneHistoryRecord(context,videoPath);
        if(sucessed){
            jyReportUtil.report(jyReportUtil.ReportStyle.history_delete_one_record,pageName);
            videoList.remove(position);
            historyAdapter.notifyItemRemoved(position);
            if(videoList.size() == 0){
                empty_note.setVisibility(View.VISIBLE);
                if(deleteListener != null){
                    deleteListener.deleteBtnUpdate(false);
                }
            }
        }else {
            jyLogUtil.i("Record Delete","Failed");
        }
    }

    @Override
    public void item_menuBtnClicked(int position,View v) {
        // Position and model are captured when the menu opens and used unchanged when an item is
        // picked.
        PopupMenu menu = new PopupMenu(context,v);
        final int currentposition = position;
        final VideoModel currentMode = videoList.get(currentposition);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.popup_video_play:
                        JumpToPlayerActivity(currentMode);
                    break;
                    case R.id.popup_video_delete:
                        deleteOneRecord(currentMode.filePath, currentposition);
                    break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Of the popup_video items, code, info and rename are hidden, and delete is given this
        // page's own title string.
        menu.inflate(R.menu.popup_video);
        menu.getMenu().findItem(R.id.popup_video_code).setVisible(false);
        menu.getMenu().findItem(R.id.popup_video_info).setVisible(false);
        menu.getMenu().findItem(R.id.popup_video_rename).setVisible(false);
        menu.getMenu().findItem(R.id.popup_video_delete).setTitle(getString(R.string.delet_the_record));
        menu.show();
    }

    @Override
    public void itemClicked(int position) {
        // Tapping a row plays it directly, the same as the menu's play item.
        VideoModel currentMode = videoList.get(position);
        JumpToPlayerActivity(currentMode);
    }

    @Override
    public void itemDismiss(int position) {
        // A swipe deletes both the stored record and the row at the swiped position.
        deleteOneRecord(videoList.get(position).filePath,position);
    }

    /**
     * Resumes from the saved position when a record exists and its position is not "0"; otherwise
     * it starts from the beginning. It then reports the play and writes a record for the path with
     * position "0".
     */
    private void JumpToPlayerActivity(VideoModel model){
        File file = new File(model.filePath);
        Uri uri = Uri.fromFile(file);
        HistoryModel hmodel = VideoUtils.getTheRecord(context,model.filePath);
        if(hmodel != null){
            if(!hmodel.position.equals("0")){
                long openedPosition = Long.parseLong(hmodel.position);
                VideoPlayerActivity.start(context,uri,model,openedPosition);
            }else {
                VideoPlayerActivity.start(context,uri,model);
            }
        }else {
            VideoPlayerActivity.start(context,uri,model);
        }
        jyReportUtil.report(jyReportUtil.ReportStyle.histroy_play,pageName);

        HistoryModel historyModel = new HistoryModel(model.filePath,"0");
        VideoUtils.insertHistory(context,historyModel);
    }

    /**
     * Clears the visible list at once and overwrites stored history with an empty list.
     */
    public void deleteAllRecord() {
        jyReportUtil.report(jyReportUtil.ReportStyle.history_clear_all_record,pageName);
        videoList.clear();
        historyAdapter.notifyDataSetChanged();
        VideoUtils.updateHistory(context,new ArrayList<HistoryModel>());
        if(videoList.size() == 0){
            empty_note.setVisibility(View.VISIBLE);
            if(deleteListener != null){
                deleteListener.deleteBtnUpdate(false);
            }

        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Hands the holder to the ItemTouchHelper to begin a drag.
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Walks videoList in order and gives each model a bitmap. The bitmap comes from the memory
     * cache when present; otherwise a 120x80 dp mini thumbnail is decoded and cached if it is not
     * null. Each row's position is then posted so only that row is rebound.
     */
    private class LoadVideo extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {

            if(videoList != null && videoList.size() > 0 && historyAdapter != null){
                int width = VideoUtils.dip2px(MusicDownloadApp.context, 120);
                int height = VideoUtils.dip2px(MusicDownloadApp.context, 80);

                for(int position = 0; position<videoList.size(); position++){
                    // Checked once per item, so a cancel takes effect after the current thumbnail
                    // finishes.
                    if(isCancelled()) break;
                    VideoModel model = videoList.get(position);
                    Bitmap bitmap;
                    // A null thumbnail is not cached, so that file is decoded again on the next
                    // pass.
                    if(memoryCache.get(model.filePath+"_") == null){
                        bitmap = VideoUtils.getVideoThumbnail(model.filePath,width,height, MediaStore.Video.Thumbnails.MINI_KIND);
                        model.bitmap = bitmap;
                        if(bitmap != null){
                            memoryCache.put(model.filePath+"_",bitmap);
                        }

                    }else {
                        model.bitmap = memoryCache.get(model.filePath+"_");
                    }
                    if(handlerUI != null){
                        // Sent per row, so thumbnails appear one by one rather than all at the end
                        // of the pass.
                        handlerUI.obtainMessage(1,position).sendToTarget();
                    }
                }

            }
            return null;
        }
    }

    private Handler handlerUI = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                // the position is carried in obj, not arg1
                historyAdapter.notifyItemChanged((Integer) msg.obj);
            }
        }
    };


    /**
     * Implemented by the host activity. show is true when at least one row exists.
     */
    public interface  deleteBtnListener{
        void deleteBtnUpdate(Boolean show);
    }
}
