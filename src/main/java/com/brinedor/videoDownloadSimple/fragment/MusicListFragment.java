/*
 * Shows music search results as a list, fetches further pages from the music search service, and
 * drives playback and downloads for each row. The fragment owns one adapter and registers a
 * receiver for player-service broadcasts in onActivityCreated, then unregisters it in onDestroy.
 * Each broadcast goes to the adapter, which keeps the shared playback state: current track,
 * playing flag and buffer percent. Row buttons call play, pause or the download manager, and every
 * state change calls notifyDataSetChanged so getView redraws icons, highlight and buffer bar from
 * that state.
 */
package com.brinedor.videoDownloadSimple.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinedor.videoDownloadSimple.DownloadManager;
import com.brinedor.videoDownloadSimple.MusicModel;
import com.brinedor.videoDownloadSimple.MusicSearchNetManager;
import com.brinedor.videoDownloadSimple.PlayerService;
import com.brinedor.videoDownloadSimple.WebActivity;
import com.brinedor.videoplayer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MusicListFragment extends BaseListFragment {
    public static final String TAG = "MusicListFragment";

    /**
     * Created in onActivityCreated and unregistered in onDestroy, so it stays null until the
     * activity exists.
     */
    private BroadcastReceiver mPlayBroadcastReceiver = null;
    /**
     * Created lazily in onCreateAdapter. The receiver, onDestroy and doLoadMore all use it without
     * a null check.
     */
    private MusicSearchAdapater mAdapter = null;

    public static MusicListFragment newInstance() {

        MusicListFragment frag = new MusicListFragment();

        Bundle bundle = new Bundle();
        // Puts 1 under ARG_INDEX in the arguments bundle, which Android keeps when the fragment is
        // recreated.
        bundle.putInt(ARG_INDEX, 1);

        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered on the activity, not the fragment, so onDestroy must unregister it from that
        // same activity. Every matching action is passed on unchanged to the adapter.
        mPlayBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive: play state");
                mAdapter.onReceiveBroadcast(intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerService.BROADCAST_PLAY_FAILED);
        filter.addAction(PlayerService.BROADCAST_PREPARED);
        filter.addAction(PlayerService.BROADCAST_COMPLETE);
        // BROADCAST_BUFF is spelled "PlayerServic_buff", without the final e. The same name is
        // compared in onReceiveBroadcast, and both must match the broadcast exactly.
        filter.addAction(PlayerService.BROADCAST_BUFF);

        // Runs once per onActivityCreated call. The single unregister in onDestroy matches this
        // one registration.
        getActivity().registerReceiver(mPlayBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Stops the current track before the receiver goes away, because the adapter can no longer
        // hear completion or failure broadcasts after that.
        mAdapter.stopPlay();
        getActivity().unregisterReceiver(mPlayBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    protected BaseListAdapter onCreateAdapter() {
        // Returns the same adapter on later calls, so the playback state and the list survive a
        // second call.
        if (mAdapter == null) {
            mAdapter = new MusicSearchAdapater(getActivity());
        }

        return mAdapter;
    }

    @Override
    protected void doLoadMore(final OnLoadOverListener listener) {
        // The offset is the number of rows already shown. With 20 rows loaded, the request asks
        // for results after the first 20.
        MusicSearchNetManager.sharedInstance().requestSearchMusicByKeyword(
                getKeyWord(),
                mAdapter.getCount(),
                new MusicSearchNetManager.requestSearchMusicDataCallback() {
                    @Override
                    public void requestCompleted(final ArrayList<MusicModel> musicList, MusicSearchNetManager.SEARCH_SOURCE type) {

                        // The adapter is changed only inside this Runnable on the UI thread.
                        // requestFailed below calls the listener directly, without switching
                        // threads.
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (musicList != null && musicList.size() > 0) {
                                    // An empty adapter gets its list replaced, which also stops
                                    // any playback through the setMusicList override. Otherwise
                                    // the new page is added to the end.
                                    if (mAdapter.getCount() < 1) {
                                        mAdapter.setMusicList(musicList);
                                    } else {
                                        mAdapter.appendMusicList(musicList);
                                    }
                                }

                                // The listener hears the current count even when the page came
                                // back empty, so the caller always learns that loading ended.
                                if (listener != null) {
                                    listener.onOver(mAdapter.getCount());
                                }
                            }
                        });
                    }

                    @Override
                    public void requestFailed(String keyword, MusicSearchNetManager.SEARCH_SOURCE type) {
                        if (listener != null) {
                            listener.onOver(mAdapter.getCount());
                        }
                    }
                }
        );
    }

    @Override
    protected void clearCurrentList() {
        if (mAdapter != null) {
            // Goes through the adapter's setMusicList override, so playback stops before the rows
            // are cleared.
            mAdapter.setMusicList(null);
        }
    }

    @Override
    protected String getSearchMoreLinkUrl() {
        // Starts as the raw keyword so that, if encoding throws, the unencoded text is used
        // instead.
        String urlencode_keyword = getKeyWord();
        try {
            urlencode_keyword = URLEncoder.encode(getKeyWord(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Added after encoding so the plus stays a literal word separator. For example, "blue sky"
        // becomes "blue+sky+mp3".
        urlencode_keyword += "+mp3";
        return "http://www.google.com/#q=" + urlencode_keyword;
    }

    class MusicSearchAdapater extends BaseListAdapter implements View.OnClickListener {
        private static final int ITEM_NORMAL_BG_COLOR = R.color.music_item_background;
        private static final int ITEM_SELECT_BG_COLOR = R.color.music_item_select_bg;
        private static final int PAUSE_RES_ID = R.drawable.btn_list_pause;
        private static final int PLAY_RES_ID = R.drawable.btn_list_play;
        private static final int DOWNLOAD_RES_ID = android.R.drawable.stat_sys_download;
        private static final int LOCAL_RES_ID = android.R.drawable.stat_sys_upload;
        private static final int DOWNLOADING_RES_ID = android.R.drawable.stat_notify_sync;
        /**
         * Resource ids used as keys for View.setTag(int, Object). Each button carries its bound
         * model, and the play button also carries its play state.
         */
        private static final int TAG_STATE = R.id.tag_state;
        private static final int TAG_MUSIC = R.id.tag_music;

        /**
         * Compared by reference (==) everywhere, so a model with the same data in a new list never
         * counts as the current track.
         */
        private MusicModel mCurPlayMusic = null;
        private boolean mIsPlaying = false;

        /**
         * 100 means not buffering and hides the loading bar. play sets it to 0 for a new track,
         * and BROADCAST_BUFF updates it.
         */
        private int mCurBuffPercent = 100;

        public MusicSearchAdapater(Context context) {
            super(context, new ArrayList<MusicModel>());
        }

        @Override
        public void setMusicList(List<MusicModel> list) {
            // Stops first so the current-track reference never points at a model that has left the
            // list.
            stopPlay();

            super.setMusicList(list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ItemViewHolder viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.music_list_item, null);

                viewHolder = new ItemViewHolder();
                viewHolder.mImageView = convertView.findViewById(R.id.music_item_imageview);
                viewHolder.mLoadingView = convertView.findViewById(R.id.music_item_loading_bar);
                viewHolder.mTitleView = convertView.findViewById(R.id.music_item_title);
                viewHolder.mSourceView = convertView.findViewById(R.id.music_item_source);
                viewHolder.mDescView = convertView.findViewById(R.id.music_item_desc);
                viewHolder.mPlayBtn = convertView.findViewById(R.id.music_item_btn_play);
                viewHolder.mDownloadBtn = convertView.findViewById(R.id.music_item_btn_download);

                // Listeners are set once per inflated view. The row's data reaches onClick through
                // tags that are refreshed on every bind.
                viewHolder.mPlayBtn.setOnClickListener(this);
                viewHolder.mDownloadBtn.setOnClickListener(this);

                viewHolder.mSourceView.setClickable(true);
                viewHolder.mSourceView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                viewHolder.mSourceView.getPaint().setAntiAlias(true);
                // The displayed source text is itself used as the URL opened in WebActivity.
                viewHolder.mSourceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView view = (TextView) v;
                        final String url = view.getText().toString();

                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra(WebActivity.EXTRA_WEB_TITLE, "music source");
                        intent.putExtra(WebActivity.EXTRA_WEB_URL, url);
                        getActivity().startActivity(intent);
                    }
                });

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            final MusicModel music = (MusicModel)getItem(position);
            if (music != null) {
                // Recycled views keep old tags, so both buttons are re-tagged with this row's
                // model on every bind.
                viewHolder.mPlayBtn.setTag(TAG_MUSIC, music);
                viewHolder.mDownloadBtn.setTag(TAG_MUSIC, music);

                displayImageView(viewHolder.mImageView, music.getIconUrl(), R.drawable.mp3_default);

                boolean isMusicPlaying = __isMusicPlaying(music);

                if (isMusicPlaying) {
                    viewHolder.mPlayBtn.setImageResource(PAUSE_RES_ID);
                } else {
                    viewHolder.mPlayBtn.setImageResource(PLAY_RES_ID);
                }

                // Only the current track is highlighted. Its loading bar shows only while the
                // buffer percent is below 100, such as at 40 after a BROADCAST_BUFF.
                if (music == mCurPlayMusic) {
                    convertView.setBackgroundColor(getContext().getResources().getColor(ITEM_SELECT_BG_COLOR));
                    viewHolder.mLoadingView.setVisibility(__isMusicBuffing(music)?View.VISIBLE: View.INVISIBLE);
                    viewHolder.mLoadingView.setProgress(mCurBuffPercent);
                } else {
                    convertView.setBackgroundColor(getContext().getResources().getColor(ITEM_NORMAL_BG_COLOR));
                    viewHolder.mLoadingView.setVisibility(View.INVISIBLE);
                }

                // onClick reads this flag to choose between pause and play without looking up the
                // adapter state again.
                viewHolder.mPlayBtn.setTag(TAG_STATE, new Boolean(isMusicPlaying));
                viewHolder.mTitleView.setText(music.getTitle());
                viewHolder.mSourceView.setText(music.getSource());
                viewHolder.mDescView.setText(music.getDescription());
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.music_item_btn_play) {
                ImageButton btn = (ImageButton) v;
                // The button is disabled while play or pause runs, then enabled again.
                btn.setEnabled(false);
                Boolean isPlaying = (Boolean) btn.getTag(TAG_STATE);
                MusicModel music = (MusicModel) btn.getTag(TAG_MUSIC);

                // A missing flag counts as not playing and starts playback.
                if (isPlaying != null && isPlaying.booleanValue()) {
                    pause();
                } else {
                    play(music);
                }

                btn.setEnabled(true);

            } else if (v.getId() == R.id.music_item_btn_download) {
                MusicModel music = (MusicModel) v.getTag(TAG_MUSIC);
                DownloadManager downloadManager = DownloadManager.getInstance(getContext());
                // Asks the download manager whether this model still needs downloading.
                // onDownloadClicked fires only if downloadMusic returns true; otherwise nothing is
                // reported.
                if (downloadManager.isMusicNeedDownload(music)) {
                    if (downloadManager.downloadMusic(music,getActivity())) {
                        if (onSearchOverListener != null) {
                            onSearchOverListener.onDownloadClicked(music);
                        }
                    }
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.tip_already_download), Toast.LENGTH_SHORT).show();
                }
            }
        }

        private boolean __isMusicPlaying(MusicModel music) {
            // True only for the current track, and then only while mIsPlaying is set.
            if (mCurPlayMusic == music) {
                return mIsPlaying;
            }

            return false;
        }

        private boolean __isMusicBuffing(MusicModel music) {
            if (mCurPlayMusic == music) {
                return mCurBuffPercent < 100;
            }

            return false;
        }

        private void play(MusicModel music) {
            // Resuming the same track keeps its buffer percent. A different track resets it to 0,
            // so the loading bar appears until buffer broadcasts arrive.
            if (mCurPlayMusic != music) {
                mCurBuffPercent = 0;
                mCurPlayMusic = music;
            }

            mIsPlaying = true;

            PlayerService.playMusic(getContext(), mCurPlayMusic.getMid(), mCurPlayMusic.getPlayUrl());

            notifyDataSetChanged();
        }

        public void pause() {
            mIsPlaying = false;
            // Uses mCurPlayMusic without a null check. This is reached only from a row whose state
            // flag is true, and getView sets that flag only for the current track.
            PlayerService.pauseMusic(getContext(), mCurPlayMusic.getMid());

            notifyDataSetChanged();
        }

        public void stopPlay() {
            // Null when nothing has been played, and then no stop request is sent to the service.
            if(mCurPlayMusic!=null) {
                PlayerService.stopPlayer(getContext(), mCurPlayMusic.getMid());
            }

            endPlay();
        }

        private void endPlay() {
            // Returns to idle: a percent of 100 hides the bar, and a null track removes the
            // highlight from every row.
            mCurBuffPercent = 100;
            mIsPlaying = false;
            mCurPlayMusic = null;

            notifyDataSetChanged();
        }

        public void onReceiveBroadcast(Intent intent) {
            String action = intent.getAction();
            // Matches ignoring case. A missing percent extra reads as 0, which shows the loading
            // bar.
            if (action.equalsIgnoreCase(PlayerService.BROADCAST_BUFF)) {
                mCurBuffPercent = intent.getIntExtra(PlayerService.EXTRA_BUFF_PERCENT, 0);
                Log.i(TAG, "onReceiveBroadcast: percent=" + mCurBuffPercent);

                notifyDataSetChanged();
            } else if (action.equalsIgnoreCase(PlayerService.BROADCAST_COMPLETE)) {
                endPlay();
            } else if (action.equalsIgnoreCase(PlayerService.BROADCAST_PREPARED)) {

            } else if (action.equalsIgnoreCase(PlayerService.BROADCAST_PLAY_FAILED)) {
                // A failed play resets to idle before telling the user, so the row shows the play
                // icon again.
                endPlay();
                Toast.makeText(getContext(), getContext().getString(R.string.tip_play_failed), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Cached in the row view's tag so findViewById runs only when a row is first inflated.
         */
        class ItemViewHolder {
            public ImageView mImageView = null;
            public TextView mTitleView = null;
            public TextView mSourceView = null;
            public TextView mDescView = null;
            public ImageButton mPlayBtn = null;
            public ImageButton mDownloadBtn = null;
            public ProgressBar mLoadingView = null;
        }
    }
}
