/*
 * Shows the videos of one folder group, picked by the "key" argument, as a list, and lets the user
 * play, inspect, rename, delete or pass each file to SaveDateManager.saveEncryption through a
 * popup menu. On each onStart, reloadData's worker thread rebuilds videoMap and sends this
 * folder's rows to handler. handleMessage copies them into videoList, which the adapter shares by
 * reference, and starts a LoadVideo pass that fills thumbnails from or into the image loader's
 * memory cache. onPause cancels that pass. Menu actions change videoList in place, notify the
 * adapter, and keep the VideoUtils play history in step.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.brinedor.CustomCodeBox.SaveDateManager;
import com.brinedor.CustomCodeBox.SdCardUtils;
import com.brinedor.videoPlayer.VideoPlayerActivity;
import com.brinedor.videoPlayer.util.Util;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.widgets.DividerItemDecoration;
import com.zallalor.timber.widgets.FastScroller;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the adapter's click listener: a row tap reaches itemClicked and an overflow button
 * reaches item_menuBtnClicked, each with the row position as an index into videoList.
 */
public class CollectionVideoFragment extends Fragment implements CollectionVideoAdapter.OnRecyclerViewListener {
    /**
     * Taken from getActivity in onCreate; worker threads and dialog callbacks use it, so it must
     * be set before reloadData runs.
     */
    Context context;
    /**
     * Map key of the group to show; videoMap.get(key) gives this folder's rows.
     */
    String key;

    /**
     * Every group, keyed like key, as built by the last reloadData; null until the first reload
     * finishes. The rename check reads every group in it.
     */
    HashMap<String, ArrayList<VideoModel>> videoMap;
    /**
     * The single list the adapter displays. It is created in onCreateView and only refilled in
     * place, so the adapter's reference stays valid.
     */
    private ArrayList<VideoModel> videoList;
    private CollectionVideoAdapter collectionVideoAdapter;

    /**
     * The running thumbnail pass. handleMessage cancels the old one before starting a new one, and
     * onPause cancels and clears it.
     */
    private LoadVideo loadVideoTask;
    /**
     * ImageLoader's shared memory cache; thumbnails are read and written under the key filePath +
     * "_".
     */
    private MemoryCache memoryCache;
    public RecyclerView recyclerView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // The key stays in the arguments, so a fragment recreated from them shows the same folder.
         key = getArguments().getString("key");
        memoryCache = ImageLoader.getInstance().getMemoryCache();
        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_collection_video, container, false);


        recyclerView = rootView.findViewById(R.id.jy_collection_video_recyclerView);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        FastScroller fastScroller = rootView.findViewById(R.id.jy_collection_video_fastscroller);
        fastScroller.setRecyclerView(recyclerView);

        // The adapter receives this list once, so later code must change its contents, not replace
        // it, or the adapter keeps the old list.
        videoList = new ArrayList<>();
        collectionVideoAdapter = new CollectionVideoAdapter(context, videoList);
        collectionVideoAdapter.setOnRecyclerViewListener(this);
        recyclerView.setAdapter(collectionVideoAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager
                .VERTICAL));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Rebuilds the folder's rows off the main thread from the full folder map and replaces
     * videoMap. The rename check later scans every group in that map. The handler then puts the
     * rows in videoList, refreshes the list and starts thumbnail loading.
     */
    public void reloadData(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<VideoModel> rows = new ArrayList<>();
                    // Each reload replaces the whole map with a fresh scan. The field is written
                    // here on the worker thread and read by the rename dialog on the main thread.
                    videoMap = VideoUtils.getAllVideosBySortFold(context); //videomap first time should be initialized

                // If the key is missing from the map, rows stays empty and the shown list is
                // cleared, not kept.
                ArrayList<VideoModel> folderVideos = videoMap.get(key);
                if(folderVideos != null) {
                    rows.addAll(folderVideos);
                }

                // The handler was created with the fragment, so the shown list is changed and the
                // adapter notified on its thread and not on this worker thread.
                handler.sendMessage(handler.obtainMessage(0, rows));
            }
        }).start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start picks up files that changed while the fragment was hidden, for
        // example after coming back from the player.
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        // The thumbnail loop stops at its next isCancelled check, and cancel(true) also interrupts
        // the worker thread.
        if (loadVideoTask != null) {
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
    public void item_menuBtnClicked(final int position, View v) {
        PopupMenu menu = new PopupMenu(getActivity(), v);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.popup_video_play:
                        JumpToPlayerActivity(videoList.get(position));
                        break;
                    case R.id.popup_video_info:
                        VideoModel model = videoList.get(position);
                        popUpInfoDialog(model);
                        break;
                    case R.id.popup_video_rename:
                        popUpRenameDialg(position);
                        break;
                    case R.id.popup_video_delete:
                        popUpDeleteDialog(position);
                        break;
                    case R.id.popup_video_code:
                        VideoModel selectedModel =videoList.get(position);
                        // A row with an empty path is left unchanged and nothing is imported.
                        if(selectedModel == null || selectedModel.filePath.equals(""))
                            break;

                        // If saveEncryption returns true, the file's history record is deleted and
                        // the row leaves this list. If it returns false, nothing changes and no
                        // message appears.
                        boolean results = SaveDateManager.instance().saveEncryption(context , selectedModel.filePath);
                        if(results){
                            VideoUtils.deleteOneHistoryRecord(context,videoList.get(position).filePath);
                            videoList.remove(position);
                            collectionVideoAdapter.notifyDataSetChanged();
                            Toast.makeText(context , R.string.import_success , Toast.LENGTH_SHORT).show();

                        }

                        break;
                }

                // Returning false reports the click as not consumed; the chosen action has already
                // run by then.
                return false;
            }
        });
        final VideoModel model = videoList.get(position);
        menu.inflate(R.menu.popup_video);
        // Play and info are offered for every file. Rename, delete and the encryption item stay
        // visible only when SdCardUtils.videoIsInlaySDCard accepts the path.
        if (!SdCardUtils.videoIsInlaySDCard(model.filePath)) {
            menu.getMenu().findItem(R.id.popup_video_code).setVisible(false);
            menu.getMenu().findItem(R.id.popup_video_delete).setVisible(false);
            menu.getMenu().findItem(R.id.popup_video_rename).setVisible(false);
        }
        menu.show();
    }

    @Override
    public void itemClicked(int position) {
        VideoModel currentMode = videoList.get(position);
        JumpToPlayerActivity(currentMode);
    }

    /**
     * Starts the player and resumes from the saved history position if one exists. With no record,
     * or a record whose position is "0", the video opens from the start. Otherwise a value such as
     * "15000" is parsed to 15000L and passed as the start position.
     */
    private void JumpToPlayerActivity(VideoModel model) {
        File file = new File(model.filePath);
        Uri uri = Uri.fromFile(file);
        HistoryModel hmodel = VideoUtils.getTheRecord(context, model.filePath);

        if (hmodel != null) {
            if (!hmodel.position.equals("0")) {
                long openedPosition = Long.parseLong(hmodel.position);
                VideoPlayerActivity.start(context, uri, model, openedPosition);
            } else {
                VideoPlayerActivity.start(context, uri, model);
            }
        } else {
            VideoPlayerActivity.start(context, uri, model);
        }

        // Inserted after the player is launched, so the lookup above still sees the old position.
        // It stores "0" for the file.
        HistoryModel historyModel = new HistoryModel(model.filePath, "0");
        VideoUtils.insertHistory(context, historyModel);

    }

    /**
     * Hands the model to the host activity, which must be a CollectionVideoActivity or the cast
     * throws ClassCastException.
     */
    private void popUpInfoDialog(VideoModel model) {
        ((CollectionVideoActivity) getActivity()).jumpToInfo(model);

    }

    /**
     * Asks for a new base name and keeps the file's extension. Example: /sd/a/clip.mp4 renamed to
     * trip gives newPath /sd/a/trip.mp4, title trip and display_name trip.mp4.
     */
    private void popUpRenameDialg(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.renameas));
        final EditText editText = new EditText(getActivity());
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any open keyboard; the timer below shows it again 200 ms after the dialog appears.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input closes the dialog without renaming anything.
                if (editText.getText().toString() == null || editText.getText().toString().equals("")) {
                    dialog.dismiss();
                    return;
                }
                String inputMes = editText.getText().toString();

                VideoModel model = videoList.get(position);
                File file = new File(model.filePath);

                //get fileName and fileparentPath;
                String fileName = file.getName();
                // Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the
                // whole name becomes the extension: clip renamed to trip gives trip.clip.
                String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                String parentPath = file.getParent();
                String newPath = parentPath + "/" + inputMes + "." + extension;

                String title = inputMes;
                String display_name = inputMes + "." + extension;

                // Refuses a display_name already used by any video in any group, not only this
                // folder. It shows a toast, clears the field and returns before the rename and the
                // explicit dismiss.
                Set<String> keys = videoMap.keySet();
                Iterator<String> iter = keys.iterator();
                while (iter != null && iter.hasNext()) {
                    String groupKey = iter.next();
                    ArrayList<VideoModel> groupVideos = videoMap.get(groupKey);
                    for (VideoModel video : groupVideos) {
                        if (display_name.equals(video.display_name)) {
                            Toast.makeText(context, context.getResources().getString(R.string.multipledName) + inputMes, Toast.LENGTH_SHORT).show();
                            editText.setText("");
                            return;

                        }
                    }
                }

                Uri uri = Uri.fromFile(file);

                // Util.updateFile receives the old file URI together with the new path, title and
                // display name.
                Boolean isSuccessed = Util.updateFile(uri.toString(), newPath, title, display_name);
                if (!isSuccessed) {
                    Toast.makeText(context, context.getResources().getString(R.string.RenameFailed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.RenameSuccessed), Toast.LENGTH_SHORT).show();

                    // Patches the shown model in place, so the row shows the new name without a
                    // reload. rows and videoList hold the same objects as videoMap's group lists,
                    // so a later rename check also sees the new name.
                    model.name = title + "." + extension;
                    // The old path is saved so its history record can still be deleted after
                    // filePath changes.
                    final String oldFilePath = new String(model.filePath);
                    model.filePath = newPath;
                    model.display_name = display_name;


                    collectionVideoAdapter.notifyDataSetChanged();

                    //delete History Data
                    VideoUtils.deleteOneHistoryRecord(context, oldFilePath);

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

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                editText.clearFocus();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Requests the keyboard 200 ms after show(); the task runs on the Timer's own thread, not
        // the main thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }
        }, 200);
    }

    /**
     * Asks for confirmation, then deletes through Util.deleteFile. The history record and the row
     * are removed only on success, and a toast reports the result either way.
     */
    private void popUpDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_delete_the_file));
        builder.setTitle(getString(R.string.tip));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(videoList.get(position).filePath);
                Uri uri = Uri.fromFile(file);
                Boolean isSuccessed = Util.deleteFile(uri.toString());
                if (isSuccessed) {
                    //删除历史记录
                    VideoUtils.deleteOneHistoryRecord(context, videoList.get(position).filePath);
                    // The history record is deleted first because it reads the path at position,
                    // and removing the row shifts the next item into that position.
                    videoList.remove(position);
                    collectionVideoAdapter.notifyDataSetChanged();
                    Toast.makeText(context, context.getResources().getString(R.string.DeleteSuccessed), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else {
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


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * msg.obj must be the ArrayList<VideoModel> that reloadData sends. LoadVideo also posts its
     * per-row refreshes here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Past onDetach there is no activity for the thumbnail pass.
            if (getActivity() == null) return;
            // Clears and refills instead of reassigning, so the adapter keeps the same list
            // reference.
            videoList.clear();
            videoList.addAll((ArrayList<VideoModel>) msg.obj);
            collectionVideoAdapter.notifyDataSetChanged();
            // Cancels any pass already running, so the old pass stops at its next check before the
            // new one walks the refreshed list.
            if (loadVideoTask != null) {
                loadVideoTask.cancel(true);
                loadVideoTask = null;
            }

            loadVideoTask = new LoadVideo();
            // THREAD_POOL_EXECUTOR lets this pass run beside other AsyncTasks instead of waiting
            // in the default serial queue.
            loadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    };





    /**
     * Walks videoList in order. Each model gets a thumbnail from the cache, or else a newly made
     * one, and then a notifyItemChanged for its row is posted.
     */
    private class LoadVideo extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {

            if (videoList != null && videoList.size() > 0 && collectionVideoAdapter != null) {
                // The size is given as 120 by 80 dp and converted to pixels with VideoUtils.dip2px
                // before the thumbnail is requested.
                int width = VideoUtils.dip2px(context, 120);
                int height = VideoUtils.dip2px(context, 80);

                for (int position = 0; position < videoList.size(); position++) {
                    if (isCancelled()) break;
                    final int finalPosition = position;
                    final VideoModel model = videoList.get(position);
                    // get and put use the same key, the path with "_" appended.
                    if (memoryCache.get(model.filePath + "_") == null) {
                        Bitmap bitmap = VideoUtils.getVideoThumbnail(model.filePath, width, height, MediaStore.Video.Thumbnails.MINI_KIND);
                        // A null thumbnail is still assigned to the model but is not cached, so
                        // the next pass tries that file again.
                        model.bitmap = bitmap;
                        if (bitmap != null) {
                            memoryCache.put(model.filePath + "_", bitmap);
                        }

                    } else {
                        model.bitmap = memoryCache.get(model.filePath + "_");
                    }

                    // Adapter updates are posted to handler's thread instead of running on this
                    // background thread; finalPosition keeps a copy of the loop index for the
                    // runnable.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            collectionVideoAdapter.notifyItemChanged(finalPosition);
                        }
                    });
                }
            }

            return null;
        }
    }
}
