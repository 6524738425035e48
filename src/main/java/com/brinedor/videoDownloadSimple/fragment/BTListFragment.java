/*
 * Shows keyword search results from MusicSearchNetManager's BT search in the list that
 * BaseListFragment manages. Each row can start a download or open its source text in WebActivity.
 * The base class calls doLoadMore with a listener, and the request offset is the adapter's current
 * count, so each call fetches the next page. The callback fills the single adapter on the UI
 * thread, then reports the new total through that listener. clearCurrentList empties the same
 * adapter before a fresh search, so offsets and appends start again from zero.
 */
package com.brinedor.videoDownloadSimple.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinedor.util.CustomStyleDialog;
import com.brinedor.videoDownloadSimple.DownloadManager;
import com.brinedor.videoDownloadSimple.MusicModel;
import com.brinedor.videoDownloadSimple.MusicSearchNetManager;
import com.brinedor.videoDownloadSimple.WebActivity;
import com.brinedor.videoplayer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BTListFragment extends BaseListFragment {

    public static final String TAG = "BTListFragment";
    private BtSearchAdapater mAdapter = null;

    /**
     * Index 0 is stored under ARG_INDEX; BaseListFragment.onCreate reads it back and passes it to
     * onSearchOver to say which list finished.
     */
    public static BTListFragment newInstance() {
    	BTListFragment fragment = new BTListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected BaseListAdapter onCreateAdapter() {
        // Created lazily and kept, so the adapter bound in onCreateView is the same object that
        // doLoadMore and clearCurrentList later change.
        if (mAdapter == null) {
            mAdapter = new BtSearchAdapater(getActivity());
        }
        return mAdapter;
    }

    @Override
    protected void doLoadMore(final OnLoadOverListener listener) {
        // The current item count is the start offset: with 20 rows shown the next page starts at
        // 20, and after clearCurrentList it starts at 0.
        MusicSearchNetManager.sharedInstance().requestSearchBTByKeyword(getKeyWord(), mAdapter.getCount(),
                new MusicSearchNetManager.requestSearchMusicDataCallback() {
                    @Override
                    public void requestCompleted(final ArrayList<MusicModel> musicList, MusicSearchNetManager.SEARCH_SOURCE type) {
                        // The adapter is changed only inside a Runnable posted to the main-looper
                        // handler, since list adapters are read on the UI thread.
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (musicList != null && musicList.size() > 0) {
                                    // An empty adapter takes the page as its whole content;
                                    // otherwise the page is appended. A null or empty page changes
                                    // nothing, so the reported count stays as before.
                                    if (mAdapter.getCount() < 1) {
                                        mAdapter.setMusicList(musicList);
                                    } else {
                                        mAdapter.appendMusicList(musicList);
                                    }
                                }
                                if (listener != null) {
                                    // Reports the total row count, not the page size, so a first
                                    // search that returns nothing reports 0 and the base class
                                    // shows the not-found view.
                                    listener.onOver(mAdapter.getCount());
                                }
                            }
                        });
                    }

        			@Override
					public void requestFailed(String keyword,
							MusicSearchNetManager.SEARCH_SOURCE type) {
        				// On failure the unchanged count is reported, so a failed first search is
        				// treated like one with no results, and a footer refresh still finishes.
        				if (listener != null) {
                            listener.onOver(mAdapter.getCount());
                        }
					}
                });
    }

    @Override
    protected void clearCurrentList() {
        if (mAdapter != null) {
            mAdapter.setMusicList(null);
        }
    }

    @Override
    protected String getSearchMoreLinkUrl() {
        // If UTF-8 encoding throws, the raw keyword read here is kept in the URL.
        String keyword = getKeyWord();
        try {
            keyword = URLEncoder.encode(getKeyWord(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "http://music.naij.com/search?q=" + keyword;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Binds MusicModel rows to the bt_list_item layout; it starts with an empty list that
     * doLoadMore fills.
     */
    class BtSearchAdapater extends BaseListAdapter {

        public BtSearchAdapater(android.content.Context context) {
            super(context, new ArrayList<MusicModel>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;
            // A new row is inflated and its child views looked up only once; the holder is kept in
            // the view's tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.bt_list_item, null);
                holder = new ItemViewHolder();
                holder.mImageView = convertView.findViewById(R.id.music_item_imageview);
                holder.mTitleView = convertView.findViewById(R.id.music_item_title);
                holder.mSourceView = convertView.findViewById(R.id.music_item_source);
                holder.mDescView = convertView.findViewById(R.id.music_item_desc);
                holder.mDownloadBtn = convertView.findViewById(R.id.music_item_btn_download);
                // The source line is drawn underlined and made clickable; setFlags replaces every
                // paint flag, so anti-aliasing has to be turned on again after it.
                holder.mSourceView.setClickable(true);
                holder.mSourceView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                holder.mSourceView.getPaint().setAntiAlias(true);
                holder.mSourceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The address is read from the clicked view's current text, so it stays
                        // correct when the row is reused for another item.
                        String url = ((TextView) v).getText().toString();
                        Intent webIntent = new Intent(getActivity(), WebActivity.class);
                        webIntent.putExtra(WebActivity.EXTRA_WEB_TITLE, "music source");
                        webIntent.putExtra(WebActivity.EXTRA_WEB_URL, url);
                        getActivity().startActivity(webIntent);
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            MusicModel music = (MusicModel) getItem(position);
            if (music != null) {
                displayImageView(holder.mImageView, music.getIconUrl(), R.drawable.bt_default);
                // A new listener is made on each bind, so a recycled row's button downloads the
                // item now shown rather than the one it first held.
                holder.mDownloadBtn.setOnClickListener(new DownloadClickListener(music));
                holder.mTitleView.setText(music.getTitle());
                holder.mSourceView.setText(music.getSource());
                holder.mDescView.setText(music.getDescription());
            }
            return convertView;
        }

        class ItemViewHolder {
            public ImageView mImageView = null;
            public TextView mTitleView = null;
            public TextView mSourceView = null;
            public TextView mDescView = null;
            public ImageButton mDownloadBtn = null;
        }

        class DownloadClickListener implements View.OnClickListener {
            private MusicModel musicBt = null;

            public DownloadClickListener(MusicModel music) {
                musicBt = music;
            }


            @Override
            public void onClick(View v) {
                DownloadManager downloadManager = DownloadManager.getInstance(getContext());
                // DownloadManager decides whether the item still needs downloading. Only then is
                // the download started and the host told through onDownloadClicked; otherwise a
                // short already-downloaded toast appears.
                if (downloadManager.isMusicNeedDownload(musicBt)) {
                	downloadManager.downloadMusic(musicBt,getActivity());
                    if (onSearchOverListener != null) {
                        onSearchOverListener.onDownloadClicked(musicBt);
                    }
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.tip_already_download),
                            Toast.LENGTH_SHORT).show();
                }
            }

            private void popDialog()
            {
                CustomStyleDialog.Builder builder = new CustomStyleDialog.Builder(getActivity());

                builder.setTitle("");
                builder.setMessage(R.string.permission_dialog);
                builder.setMessageGravity(Gravity.CENTER);
                builder.setNegativeButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                            }
                        });
                builder.setPositiveButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                CustomStyleDialog customerDialog = builder.create();
                customerDialog.setCanceledOnTouchOutside(false);
                customerDialog.show();
            }

        }
    }

}
