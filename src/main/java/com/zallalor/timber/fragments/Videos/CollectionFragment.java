/*
 * Lists the device's videos grouped by folder, one row per folder. On each onStart, reloadData
 * builds the rows on a plain thread with VideoUtils.getAllVideosBySortFold and posts them to the
 * main-thread handler. The handler installs the rows in the adapter and calls reloadAdapter. That
 * starts a LoadCollection task, which fills in each row's thumbnail from the folder's first video,
 * reading and filling the ImageLoader memory cache. It posts a refresh after every row. onPause
 * cancels that task, and a row tap asks MainActivity to open the folder by its title.
 */
package com.zallalor.timber.fragments.Videos;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.videoDownloadSimple.MusicDownloadApp;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.activities.MainActivity;
import com.zallalor.timber.widgets.DividerItemDecoration;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CollectionFragment extends Fragment implements CollectionAdapter.OnRecyclerViewListener{

    private LayoutInflater inflater;
    /**
     * Written only by the handler on the main thread, by replacing the whole list. LoadCollection
     * and onItemClick read it.
     */
    private List collectionList = Collections.emptyList();
    private RecyclerView recyclerView;
    private CollectionAdapter collectionAdapter;

    Context context;
    /**
     * At most one thumbnail pass is kept; reloadAdapter cancels the previous one before starting
     * another.
     */
    LoadCollection loadCollectionTask;
    /**
     * Video thumbnails are stored here under the key file path plus "_".
     */
    private MemoryCache memoryCache;

    /**
     * Created with the fragment on the main thread, so handleMessage runs there. Background work
     * hands it the new rows, which it puts in the list and the adapter.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Past onDetach there is no activity for the thumbnail pass.
            if (getActivity() == null) return;
            collectionList = (List) msg.obj;
            collectionAdapter.updateCollectionVideoList(collectionList);
            collectionAdapter.notifyDataSetChanged();
            reloadAdapter();
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(getActivity());
        // Stays null until onCreate, and reloadData skips its work while it is null.
        context=getActivity();
        memoryCache = ImageLoader.getInstance().getMemoryCache();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_collection,null);

        recyclerView = rootView.findViewById(R.id.jy_collectionRecyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        collectionAdapter=new CollectionAdapter(context);
        recyclerView.setAdapter(collectionAdapter);
        // Routes row taps to onItemClick below.
        collectionAdapter.setOnRecyclerViewListener(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(
                context, LinearLayoutManager.VERTICAL));
        return rootView;
    }

    public void reloadData(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (context!=null) {
                    // The scan uses the application-wide context; the fragment's context only
                    // decides whether the scan runs.
                    HashMap<String,ArrayList<VideoModel>> collectionMap=VideoUtils.getAllVideosBySortFold(MusicDownloadApp.context);
                    Set<String> keySet=collectionMap.keySet();
                    List rows=new ArrayList<>();
                    Iterator<String> iter=keySet.iterator();
                    // Row order follows the HashMap's key iteration, which is not sorted by folder
                    // name.
                    while (iter.hasNext()){
                        String key=iter.next();
                        ArrayList<VideoModel> folderVideos=collectionMap.get(key);
                        // totalNum is the folder's video count. For example, a folder holding 3
                        // videos shows "3" in its row.
                        CollectionModel collectionModel=new CollectionModel(key,folderVideos.size(),folderVideos);
                        rows.add(collectionModel);
                    }
                    // The adapter gets the freshly built list, not the one it was showing. The
                    // swap and notifyDataSetChanged must run on the main thread, so the list is
                    // posted through the handler rather than set here.
                    handler.sendMessage(handler.obtainMessage(0, rows));
                }
            }
        }).start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back to the fragment rescans and rebuilds all rows.
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        if (loadCollectionTask != null) {
            // With cancel(true) the worker thread may be interrupted. The loop also checks
            // isCancelled before each row, so it stops between rows.
            loadCollectionTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Runs on the thread pool rather than the default serial executor, so other AsyncTasks don't
     * queue behind it. A task still running from the last reload is cancelled first.
     */
    public void reloadAdapter(){
        if (loadCollectionTask != null) {
            loadCollectionTask.cancel(true);
        }
        loadCollectionTask=new LoadCollection();
        loadCollectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadCollection extends AsyncTask<Void,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Returns at once when there are no rows yet or the view has not created the adapter.
            if(collectionList!=null && collectionList.size()>0 && collectionAdapter!=null){
                // The thumbnail size is 120 by 80 dp, converted to pixels by VideoUtils.dip2px for
                // this context.
                int width=VideoUtils.dip2px(context,120);
                int height=VideoUtils.dip2px(context,80);

                // The for-each loop keeps iterating the list it started with, even if the handler
                // swaps in a newer list during the pass.
                for(Object row:collectionList){
                    if (isCancelled()) break;
                    Bitmap bitmap;
                    CollectionModel model = (CollectionModel) row;
                    // The folder's first video stands for the whole folder, so every row needs at
                    // least one video in videoList.
                    final String filePath = model.videoList.get(0).filePath;
                    // On a cache hit the stored bitmap is reused and no frame is decoded.
                    if (memoryCache.get(filePath + "_") == null) {
                        bitmap= VideoUtils.getVideoThumbnail(filePath,width,height,MediaStore.Video.Thumbnails.MINI_KIND);
                        model.thumbnail=bitmap;
                        // A null result is not cached, so the next pass tries that file again, and
                        // meanwhile the row keeps the folder icon.
                        if (bitmap != null) {
                            memoryCache.put(filePath + "_" , bitmap);
                        }
                    }else{
                        model.thumbnail=memoryCache.get(filePath + "_");
                    }

                    // The model is changed on this background thread, but the refresh is posted to
                    // the main thread. One refresh per row lets the thumbnails appear one at a
                    // time.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            collectionAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    @Override
    public void onItemClick(int position) {
        // The position comes from the holder's last bind and indexes the list currently installed.
        CollectionModel model= (CollectionModel) collectionList.get(position);
        jyLogUtil.i("Collection",model.title);
        ((MainActivity)getActivity()).jumpToCollectionVideo(model.title);
    }
}
