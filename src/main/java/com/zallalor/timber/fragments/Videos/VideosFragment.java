/*
 * Shows every video that VideoUtils finds in a vertical RecyclerView, and lets the user play,
 * rename, delete, inspect or move a video into the secure store. On each onStart, reloadData
 * builds the rows on a worker thread, merges in saved playback positions from the history records,
 * and posts the rows to handler. handler gives the rows to the adapter and then calls
 * reloadAdapter. reloadAdapter runs LoadVideo on the thread pool, which fills each row's thumbnail
 * from the shared image memory cache or by decoding it, and posts each finished index to handlerUi
 * so that only that row redraws. videoList is the shared state: handler replaces it, the thumbnail
 * task reads it, sortVideos reorders it in place, and the menu actions edit it by adapter
 * position.
 */
package com.zallalor.timber.fragments.Videos;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.brinedor.CustomCodeBox.SaveDateManager;
import com.brinedor.CustomCodeBox.SdCardUtils;
import com.brinedor.videoDownloadSimple.MusicDownloadApp;
import com.brinedor.videoPlayer.VideoPlayerActivity;
import com.brinedor.videoPlayer.util.Util;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.activities.MainActivity;
import com.zallalor.timber.fragments.MainFragment;
import com.zallalor.timber.widgets.DividerItemDecoration;
import com.zallalor.timber.widgets.FastScroller;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the adapter's listener, so a row tap reaches itemClicked and a menu-button
 * tap reaches item_menuBtnClicked.
 */
public class VideosFragment extends Fragment implements VideoAdapter.OnRecyclerViewListener{

    private RecyclerView recyclerView;
    protected VideoAdapter videoAdapter;
    /**
     * Starts as the immutable empty list. onCreateView replaces it with an ArrayList, and handler
     * replaces it again with each loaded row list. The list is raw-typed, so every read casts to
     * VideoModel.
     */
    private List videoList = Collections.emptyList();
    public Context context;
    private LayoutInflater inflater;
    /**
     * Universal Image Loader's process-wide memory cache, used here to hold thumbnails under the
     * key file path plus "_", so a later pass can reuse them instead of decoding again.
     */
    private MemoryCache memoryCache;


    /**
     * Picks the comparator in sortVideos. Each option orders ascending by its field's compareTo.
     */
    public enum sortType{
        Name_desc,
        Length,
        Date
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(getActivity());
        // Captured once here and used later by the dialogs, the history calls, the worker thread
        // in reloadData and the keyboard timer.
        context = getActivity();
        memoryCache = ImageLoader.getInstance().getMemoryCache();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_videos, null);
        recyclerView = rootView.findViewById(R.id.jy_videoRecyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        FastScroller fastScroller = rootView.findViewById(R.id.jy_video_fastscroller);
        fastScroller.setRecyclerView(recyclerView);

        // Stays empty until the first load posts rows. The adapter receives its rows through
        // updateVideoList in handler, not from this assignment.
        videoList = new ArrayList<VideoModel>();
        videoAdapter = new VideoAdapter(getActivity());
        // Routes row and menu-button taps from the adapter back to this fragment.
        videoAdapter.setOnRecyclerViewListener(this);
        recyclerView.setAdapter(videoAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context,LinearLayoutManager.VERTICAL));
        return rootView;
    }

    /**
     * Receives the rows posted at the end of reloadData, so the list swap, the adapter refresh and
     * the thumbnail pass start on this handler's thread rather than on the loader thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            videoList = (List) msg.obj;
            videoAdapter.updateVideoList(videoList);
            videoAdapter.notifyDataSetChanged();
            // Thumbnails start only after the new list is in place, because LoadVideo walks
            // videoList rather than the adapter.
            reloadAdapter();
        }
    };

    /**
     * Reads all device videos and the play history off the main thread. The posted list replaces
     * videoList wholesale, so an order set earlier by sortVideos does not carry over to the
     * reloaded rows.
     */
    public void reloadData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List rows = new ArrayList<VideoModel>();
                ArrayList<VideoModel> allVideos = VideoUtils.getAllVideo(getActivity());  //所有视频
                ArrayList<HistoryModel> historyModels = VideoUtils.getHistory(context);  //播放记录中的视频
                for (VideoModel videoModel : allVideos) {
                    // With a null history no positions are applied, but the rows are still posted.
                    if (historyModels != null){
                        for (HistoryModel model : historyModels) {
                            // Paths must match exactly, and only the first matching record is
                            // used. Long.parseLong below throws NumberFormatException on a
                            // non-numeric position, which ends this thread before any rows are
                            // posted.
                            if (videoModel.filePath.equals(model.path)){
                                // The history record's position field holds the saved playback
                                // position as a number string. "0" means no saved position, so
                                // only non-zero values are applied.
                                long openedPosition = Long.parseLong(model.position);
                                if (openedPosition != 0){
                                    videoModel.setopenedPosition(openedPosition);
                                }
                                break;
                            }
                        }
                    }
                }
                // The posted list is a new container, but it holds the same VideoModel objects as
                // allVideos.
                rows.addAll(allVideos);
                // The message carries the new rows; the handler shows them.
                handler.sendMessage(handler.obtainMessage(0, rows));
            }
        }).start();
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds menu_videos to the host activity's options menu.
        inflater.inflate(R.menu.menu_videos,menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so each return to the screen rebuilds the rows and then the
        // thumbnails.
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops the thumbnail pass when the fragment leaves the foreground. The next onStart
        // reload starts a new pass through handler.
        if (loadVideoTask!=null){
            loadVideoTask.cancel(true);
            loadVideoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The current thumbnail task, or null. reloadAdapter and onPause cancel it before they replace
     * or drop it.
     */
    LoadVideo loadVideoTask;
    /**
     * Cancels the earlier pass so that it stops at its next isCancelled check. The new pass then
     * runs on THREAD_POOL_EXECUTOR instead of AsyncTask's serial default, so it does not queue
     * behind other tasks.
     */
    public void reloadAdapter(){
        if (loadVideoTask != null){
            loadVideoTask.cancel(true);
            loadVideoTask = null;
        }

        loadVideoTask = new LoadVideo();
        loadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets model.bitmap for each row in list order and posts each row index to handlerUi.
     * onPreExecute and onPostExecute are empty, so progress reaches the screen only through those
     * messages.
     */
    private class LoadVideo extends AsyncTask<Void,Void,Void>{

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // A pass with no rows or no adapter does nothing.
            if (videoList == null || videoList.size() <= 0 || videoAdapter == null)
                return null;
            // Target thumbnail size: 120 by 80 dp, converted to pixels by VideoUtils.dip2px.
            int width = VideoUtils.dip2px(MusicDownloadApp.context, 120);
            int height = VideoUtils.dip2px(MusicDownloadApp.context, 80);
            for (int position = 0; position < videoList.size(); position++) {
                // Cancellation is checked once per row, so a cancelled pass finishes at most the
                // thumbnail already in progress.
                if (isCancelled()) break;
                VideoModel model = (VideoModel) videoList.get(position);

                Bitmap bitmap = null;
                // The key is the path plus "_", for example "/sdcard/a.mp4_". On a miss a
                // MINI_KIND thumbnail is decoded. A null result is not cached, so the next pass
                // tries that file again.
                if (memoryCache.get(model.filePath+"_") == null){
                    bitmap = VideoUtils.getVideoThumbnail(model.filePath, width, height, MediaStore.Images.Thumbnails.MINI_KIND);
                    model.bitmap = bitmap;
                    if (bitmap != null)
                        memoryCache.put(model.filePath+"_",bitmap);

                }else {
                    model.bitmap = memoryCache.get(model.filePath+"_");
                }
                // Each row gets a new Message, and its index goes in a Bundle under "position",
                // the key handlerUi reads.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("position",position);
                message.setData(bundle);
                handlerUi.sendMessage(message);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Passed to every report from this fragment, where it becomes the analytics event name.
     */
    private static String pageName = "Videos Page";

    /** 设置排序 */
    public void sortVideos(final sortType type){
        if (videoList == null || videoList.size() == 0 ){
            return;
        }

        if (type == sortType.Name_desc){
            Collections.sort(videoList,new Comparator(){
                @Override
                public int compare(Object lhs, Object rhs) {
                    VideoModel s1 = (VideoModel)lhs;
                    VideoModel s2 = (VideoModel)rhs;
                    // String.compareTo orders by char code, so "B.mp4" sorts before "a.mp4".
                    return s1.name.compareTo(s2.name);
                }
            });
        }

        if (type == sortType.Length){
            Collections.sort(videoList,new Comparator(){
                @Override
                public int compare(Object lhs, Object rhs) {
                    VideoModel s1 = (VideoModel)lhs;
                    VideoModel s2 = (VideoModel)rhs;
                    // Durations are compared as text, character by character, not as numbers.
                    return s1.durationText.compareTo(s2.durationText);
                }
            });
        }

        if (type == sortType.Date){
            Collections.sort(videoList, new Comparator<VideoModel>() {
                @Override
                public int compare(VideoModel lhs, VideoModel rhs) {
                    return lhs.date.compareTo(rhs.date);
                }
            });
        }
        videoAdapter.notifyDataSetChanged();
    }

    /** 点击菜单按钮 */
    @Override
    public void item_menuBtnClicked(final int position, View v) {
        PopupMenu menu = new PopupMenu(context, v);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Read at click time, so the position must still index the intended row. A null
                // model or an empty path makes the click do nothing.
                VideoModel selectedModel = (VideoModel)videoList.get(position);
                if (selectedModel == null || selectedModel.filePath.equals(""))
                    return false;

                switch (item.getItemId()){
                    case R.id.popup_video_play:{
                        JumpToPlayerActivity(selectedModel);
                        break;
                    }
                    case R.id.popup_video_rename:{
                        popUpRenameDialg(position);
                        break;
                    }
                    case R.id.popup_video_code:{
                        // The event is reported before the save, so it is counted whether or not
                        // the move succeeds.
                        jyReportUtil.report(jyReportUtil.ReportStyle.videos_move_in_security_box, pageName);
                        // On success the row leaves both the history and the list, and a toast
                        // confirms it. On failure nothing changes and no message is shown.
                        boolean results = SaveDateManager.instance().saveEncryption(context, selectedModel.filePath);
                        if (results){
                            VideoUtils.deleteOneHistoryRecord(context,selectedModel.filePath);
                            videoList.remove(position);
                            videoAdapter.notifyDataSetChanged();
                            Toast.makeText(context, R.string.import_success,Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case R.id.popup_video_info:{
                        popUpInfoDialog(selectedModel);
                        break;
                    }
                    case R.id.popup_video_delete:{
                        popUpDeleteDialog(position);
                        break;
                    }
                }
                return false;
            }
        });

        // The menu is inflated and shown only for an in-range position.
        if (position < videoList.size()){
            VideoModel model = (VideoModel)videoList.get(position);
            menu.inflate(R.menu.popup_video);
            // When videoIsInlaySDCard returns false, the move, delete and rename entries are
            // hidden, and the other entries stay visible.
            if (!SdCardUtils.videoIsInlaySDCard(model.filePath)){  //外置SD卡和内置的分别
                menu.getMenu().findItem(R.id.popup_video_code).setVisible(false);
                menu.getMenu().findItem(R.id.popup_video_delete).setVisible(false);
                menu.getMenu().findItem(R.id.popup_video_rename).setVisible(false);
            }
            menu.show();
        }
    }


    /**
     * Redraws one row for each message from LoadVideo. A message without the "position" key
     * redraws row 0.
     */
    private Handler handlerUi = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int position = msg.getData().getInt("position",0);
            videoAdapter.notifyItemChanged(position);
        }
    };

    /** 点击视频 */
    @Override
    public void itemClicked(int position) {
        // Taps at or past the end of the list are ignored.
        if (position < videoList.size()){
            VideoModel currentMode = (VideoModel)videoList.get(position);
            JumpToPlayerActivity(currentMode);
        }
    }

    /** 跳转到播放页 */
    private void JumpToPlayerActivity(VideoModel model){
        File file = new File(model.filePath);
        Uri uri = Uri.fromFile(file);
        HistoryModel hmodel = VideoUtils.getTheRecord(context,model.filePath);
        if (hmodel != null){
            // For example, a record position of "45000" is parsed to 45000 and passed to start. A
            // record of "0", or no record at all, starts from the beginning.
            if (!hmodel.position.equals("0")){
                long openedPosition = Long.parseLong(hmodel.position);
                VideoPlayerActivity.start(context, uri,model,openedPosition);
            }else {
                VideoPlayerActivity.start(context, uri,model);
            }
        }else {
            VideoPlayerActivity.start(context, uri,model);
        }
        jyReportUtil.report(jyReportUtil.ReportStyle.videos_play,pageName);
        //添加到播放历史
        HistoryModel historyModel = new HistoryModel(model.filePath,"0");
        VideoUtils.insertHistory(context,historyModel);
    }

    /** 显示信息页面 */
    private void popUpInfoDialog(VideoModel model){
        // The cast below requires the host activity to be MainActivity, whose jumpToInfo shows the
        // info page for the model.
        jyReportUtil.report(jyReportUtil.ReportStyle.videos_info, pageName);
        ((MainActivity)getActivity()).jumpToInfo(model);
    }



    /** 弹出重命名内容框 */
    private void popUpRenameDialg(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.renameas));
        final EditText editText = new EditText(getActivity());
        editText.setFocusableInTouchMode(true); // 获取焦点
        editText.requestFocus(); // 请求焦点
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); //强制隐藏键盘

        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Blank input closes the dialog without changing anything.
                if (editText.getText().toString() == null || editText.getText().toString().equals("")){
                    dialog.dismiss();
                    return;
                }
                String inputMes = editText.getText().toString();
                VideoModel model = (VideoModel)videoList.get(position);

                File file = new File(model.filePath);
                String fileName = file.getName();  //原名称
                // Everything after the last dot: "clip.mp4" gives "mp4". A name with no dot has
                // lastIndexOf -1, so the whole name is taken: "clip" gives "clip".
                String extension = fileName.substring(fileName.lastIndexOf(".")+1);  //原名称后缀

                String parentPath = file.getParent();
                // For example, "/sdcard/Movies/clip.mp4" renamed to "trip" gives
                // "/sdcard/Movies/trip.mp4" and the display name "trip.mp4".
                String newPath = parentPath+"/"+inputMes+"."+extension;  //新视频路径
                String title = inputMes;
                String display_name = inputMes+"."+extension;

                //判断是否有重名项
                for (Object videoModel : videoList) {
                    // A matching display name on any row in the whole list blocks the rename, even
                    // a row in another folder, and the input is cleared.
                    if (display_name.equals(((VideoModel)videoModel).display_name)){
                        Toast.makeText(context, context.getResources().getString(R.string.multipledName)+inputMes, Toast.LENGTH_SHORT).show();
                        editText.setText("");
                        return;
                    }
                }

                Uri uri = Uri.fromFile(file);
                // Util.updateFile gets the old file URI string plus the new path, title and
                // display name. When it returns false, the row keeps its old values.
                Boolean isSuccessed = Util.updateFile(uri.toString(),newPath,title,display_name);
                if (!isSuccessed){
                    Toast.makeText(context, context.getResources().getString(R.string.RenameFailed), Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(context, context.getResources().getString(R.string.RenameSuccessed), Toast.LENGTH_SHORT).show();
                    model.name = title+"."+extension;  //当前视图名名称修改
                    // Kept because the next line overwrites model.filePath, and the history delete
                    // needs the old path as its key.
                    String oldFilePath = new String(model.filePath);
                    model.filePath = newPath;  //路径修改
                    model.display_name = display_name;   //后缀名修改
                    videoAdapter.notifyDataSetChanged();
                    // The old record is removed, and no record is created for the new path.
                    VideoUtils.deleteOneHistoryRecord(context,oldFilePath);
                    jyReportUtil.report(jyReportUtil.ReportStyle.videos_rename, pageName);

                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }
        });

        //监听对话框的将要关闭
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                editText.clearFocus();
            }
        });
        builder.create().show();

        // Asks for the keyboard 200 ms after show(), on the Timer's own thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }
        }, 200);
    }

    /** 弹出删除框 */
    private void popUpDeleteDialog(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_delete_the_file));
        builder.setTitle(getString(R.string.tip));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is looked up when the user confirms, by the position captured when the
                // dialog opened.
                VideoModel model = (VideoModel)videoList.get(position);
                File file = new File(model.filePath);
                Uri uri = Uri.fromFile(file);
                Boolean isSuccessed = Util.deleteFile(uri.toString());
                if (isSuccessed){
                    VideoUtils.deleteOneHistoryRecord(context,model.filePath);  //删除历史文件
                    videoList.remove(position);
                    videoAdapter.notifyDataSetChanged();
                    // Only a MainFragment that currently sits in fragment_container is flagged to
                    // reload. Otherwise no flag is set.
                    Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (currentFragment instanceof MainFragment){
                        ((MainFragment)currentFragment).setNeedReloadData(true);
                    }
                    Toast.makeText(context, context.getResources().getString(R.string.DeleteSuccessed), Toast.LENGTH_SHORT).show();
                    jyReportUtil.report(jyReportUtil.ReportStyle.video_delete, pageName);
                    dialog.dismiss();
                }else {
                    Toast.makeText(context, context.getResources().getString(R.string.DeleteFailed), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
