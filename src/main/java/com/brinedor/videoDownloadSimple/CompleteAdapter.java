/*
 * Adapts the downloaded-items list from DownloadManager into rows and handles taps on them.
 * getView reuses rows through CompleteItemHolder and stores the row position as the tag of the row
 * and of its edit button. getCropPosition and getModel later read that tag back to find the tapped
 * item. A row tap stores that position as the highlighted one, then plays the file through a
 * playlist, offers a choice dialog for a video file, or hands the file to a system viewer. The
 * edit button only forwards to an EditListsListener. The highlight lives in mCurrentCropPosition,
 * which setCurrentIndex can also set from outside.
 */
package com.brinedor.videoDownloadSimple;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.brinedor.comlib.TCommUtil;
import com.brinedor.music.EditListsListener;
import com.brinedor.music.LocalMusicListFormat;
import com.brinedor.util.FileTraversalManager;
import com.brinedor.util.GlobalData;
import com.brinedor.util.MusicTimeUtils;
import com.brinedor.videoPlayer.VideoPlayerActivity;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.MusicPlayer;
import com.zallalor.timber.activities.NowPlayingActivity;
import com.zallalor.timber.dataloaders.PlaylistSongLoader;
import com.zallalor.timber.models.Song;
import com.zallalor.timber.utils.TimberUtils;

import java.io.File;
import java.util.List;

public class CompleteAdapter extends DownloadListAdapter implements View.OnClickListener {

    private String TAG = "CompleteAdapter";
    /**
     * Ids of the songs last passed to updateDataSet, in the same order.
     */
    private long[] songIDs;
    private MusicModel mCurrentCropModel = null;
    /**
     * Row to highlight; -1 means none, and getCurrentIndex reports that case as 0.
     */
    private int mCurrentCropPosition = -1;
    private EditListsListener editListener = null;
    private LocalMusicListFormat localFormat;

    public CompleteAdapter(Context context, LocalMusicListFormat fragment) {
        super(context);
        localFormat = fragment;
    }

    @Override
    public List<MusicModel> getMusicList() {
        // Read from DownloadManager on every call, so counts and range checks follow the current
        // download list.
        return DownloadManager.getInstance(getContext()).getDownloadedList();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CompleteItemHolder holder = null;
        // A new row gets its views looked up and its click listeners set once; a recycled row
        // reuses the holder from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.complete_music_item, null);
            holder = new CompleteItemHolder();

            holder.comMusic = convertView.findViewById(R.id.commusic);
            holder.musicCell = convertView.findViewById(R.id.music_item);
            holder.mImageView = convertView.findViewById(R.id.complete_imageview);
            holder.mTitleView = convertView.findViewById(R.id.complete_title);
            holder.mMusicSinger = convertView.findViewById(R.id.music_singer);
            holder.mMusicInfo = convertView.findViewById(R.id.music_info);

            holder.mEditBtn = convertView.findViewById(R.id.edit_music);
            holder.mEditBtn.setOnClickListener(this);
            holder.musicCell.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (CompleteItemHolder) convertView.getTag();
        }
        showDataInfo(position, holder);

        // Tags are reset on every call, recycled rows included, because a reused row now stands
        // for a different position.
        holder.musicCell.setTag(Integer.valueOf(position));
        holder.mEditBtn.setTag(Integer.valueOf(position));
        return convertView;
    }

    public void setCellLisener(EditListsListener listener) {
        editListener = listener;
    }

    public void showDataInfo(int position, CompleteItemHolder holder) {

        MusicModel music = (MusicModel) getItem(position);
        if (music != null) {
            // Items with isBTDownload true fall back to bt_default. The rest fall back to
            // icon_video or icon_music, by file type.
            if (!music.isBTDownload()) {
                if (FileTraversalManager.isVideoMediaType(music.getNativeFileUrl()))
                    displayImageView(holder.mImageView, music.getIconUrl(), R.drawable.icon_video);
                else
                    displayImageView(holder.mImageView, music.getIconUrl(), R.drawable.icon_music);
            } else {
                displayImageView(holder.mImageView, music.getIconUrl(), R.drawable.bt_default);
            }
            holder.mTitleView.setText(music.getTitle());
            holder.mMusicSinger.setText(music.getSinger());

            // The info line joins MIME type, file size and duration with " | ", for example "mp3 |
            // size | time". A part is left out when unknown, and with an empty type the line
            // starts with the separator.
            String infoLine = "";
            String type = music.getMusicMimeType();
            if (!type.equals("")) {
                infoLine = infoLine + type;
            }

            // Size, duration and the file-name title are shown only when the file is still on
            // disk.
            File file = new File(music.getNativeFileUrl());
            if (file.exists()) {
                holder.mTitleView.setText(file.getName());
                long s = file.length();
                if (s > 0) {
                    String size = MusicTimeUtils.bytes2kb(s);
                    infoLine = infoLine + " | " + size;
                }

                MediaMetadataRetriever retriever = null;
                try {
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(music.getNativeFileUrl());
                    // extractMetadata returns null when no duration is found. Integer.parseInt
                    // then throws, which lands in the catch below and leaves the duration out.
                    int timeInt = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    if (timeInt > 0) {
                        String time = MusicTimeUtils.duration(timeInt);
                        infoLine = infoLine + " | " + time;
                    }
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Release is retried inside its own try, so a failure there cannot escape
                    // getView.
                    try { retriever.release(); } catch (Exception ignored) { }
                }
            }
            holder.mMusicInfo.setText(infoLine);
            // Both branches set a color because a recycled row may still carry the highlight from
            // its previous position.
            if (position == mCurrentCropPosition) {
                holder.comMusic.setBackgroundColor(getContext().getResources().getColor(R.color.music_play_cur));
            } else
                holder.comMusic.setBackgroundColor(getContext().getResources().getColor(R.color.white));

        }
    }

    /**
     * Returns the file length in bytes, or 0 when the file does not exist.
     */
    private long getSize(String f) {
        long s = 0;
        File file = new File(f);
        if (file.exists()) {
            s = file.length();
        }
        return s;
    }

    @Override
    public void onClick(View v) {
        // Row and edit-button clicks both reach this adapter, so the view id decides which handler
        // runs.
        switch (v.getId()) {
            case R.id.music_item:
                onItemClicked(v);
                break;
            case R.id.edit_music:
                editMusic(v);
                break;
        }
    }

    private void onItemClicked(View v) {

        // Position and model are stored before any check. When the file is missing, the method
        // returns before notifyDataSetChanged, so the highlight is not redrawn then.
        mCurrentCropPosition = getCropPosition(v);
        mCurrentCropModel = getModel(v);
        if (mCurrentCropModel != null && mCurrentCropModel.getNativeFileUrl() != null) {
            File localFile = new File(mCurrentCropModel.getNativeFileUrl());
            if (!localFile.exists()) {
                Toast.makeText(getContext(), R.string.not_play_music, Toast.LENGTH_SHORT).show();
                return;
            }

            // Playable types go to the in-app player. Other files open through ACTION_VIEW with a
            // file Uri and a type taken from the extension.
            if (FileTraversalManager.isSuppirtPlayType(mCurrentCropModel.getNativeFileUrl())) {
                playCurrentMusic();
            } else {
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed when getContext() is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(android.content.Intent.ACTION_VIEW);

                String type = getMIMEType(localFile);
                intent.setDataAndType(Uri.fromFile(localFile), type);
                // A null type from an unknown extension skips the dialog and goes straight to
                // startActivity.
                if (type != null && type.toLowerCase().startsWith("video")) {
                    showOpenDlg(intent, mCurrentCropModel);
                } else

                    getContext().startActivity(intent);

            }

        }
        // Redraws the list so the newly highlighted row shows.
        notifyDataSetChanged();
    }

    private void playCurrentMusic() {


        // Playback uses the playlist named MyDownload. When createPlaylist gives -1 or the
        // playlist is empty, nothing plays.
        long playlistId = MusicPlayer.createPlaylist(getContext(), "MyDownload");
        List<Song> songs = null;
        if (playlistId != -1) {
            songs = PlaylistSongLoader.getSongsInPlaylist(getContext(), playlistId);
        }


        if (songs != null && songs.size() > 0) {
            // The clicked item's mid must parse as a long song id. The loop finds its index in the
            // playlist, keeping the last match and 0 if there is none. With ids 11, 42, 7 and mid
            // "42", index is 1, so playAll starts the whole list at the second song.
            long clickSongId = Long.parseLong(mCurrentCropModel.getMid());
            int index = 0;
            long[] songsId = new long[songs.size()];
            for (int k = 0; k < songs.size(); k++) {
                Song song = songs.get(k);
                songsId[k] = song.id;
                if (clickSongId == song.id) {

                    index = k;
                }
            }


            MusicPlayer.playAll(getContext(), songsId, index, -1, TimberUtils.IdType.NA, false);
            getContext().startActivity(new Intent(getContext(), NowPlayingActivity.class));
        }


    }


    public void updateDataSet(List<Song> arraylists) {
        // Copies only the ids, in list order, then redraws.
        songIDs = new long[arraylists.size()];
        for (int i = 0; i < arraylists.size(); i++) {
            songIDs[i] = arraylists.get(i).id;
        }

        notifyDataSetChanged();


    }

    private void showOpenDlg(Intent intent, MusicModel model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.video_open_layout, null);

        OpenWayClickListener listener = new OpenWayClickListener(getContext(), intent, model);
        view.findViewById(R.id.choose_open_way).setOnClickListener(listener);
        view.findViewById(R.id.open_convert).setOnClickListener(listener);

        builder.setView(view);
        builder.setCancelable(true);
        // The dialog exists only after show, so the listener receives it afterwards and dismisses
        // it when either button is tapped.
        AlertDialog dialog = builder.show();
        listener.setDialogInterface(dialog);
    }

    /**
     * Handles the two buttons of the video dialog, using the file path and title taken from the
     * model when the dialog was built.
     */
    class OpenWayClickListener implements View.OnClickListener {
        private AlertDialog dialog = null;
        private Context context = null;
        private Intent intent = null;
        private String filePath = null;
        private String title = "";

        public OpenWayClickListener(Context context, Intent intent, MusicModel model) {
            this.context = context;
            this.intent = intent;
            this.filePath = model.getNativeFileUrl();
            this.title = model.getTitle();
        }

        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
            }
            switch (v.getId()) {
                case R.id.choose_open_way:
                    File file = new File(filePath);
                    Uri uri = Uri.fromFile(file);
                    // Plays the file in the app's VideoPlayerActivity under the item's title.
                    VideoPlayerActivity.start(context, uri, this.title);
                    break;
                case R.id.open_convert:
                    // The converter app is found by the package name in this literal. When it is
                    // installed, it is launched with the video path in the local_video_path extra.
                    // Otherwise a dialog offers to open its store page.
                    boolean installed = TCommUtil.isInstalled(context, "mp3.converter.video.tubemate.youtube.soundcloud.music.download");
                    if (installed) {
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage("mp3.converter.video.tubemate.youtube.soundcloud.music.download");
                        intent.setAction("android.intent.action.MAIN");
                        intent.addCategory("android.intent.category.LAUNCHER");
                        intent.putExtra("local_video_path", filePath);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        new AlertDialog.Builder(context).setTitle(R.string.tip).setMessage(R.string.tip_convert_to_mp3)
                                .setPositiveButton(R.string.go_install, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        GlobalData.openGooglePlayMarket(context, "mp3.converter.video.tubemate.youtube.soundcloud.music.download");
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
                    }

                    break;
            }
        }

        public void setDialogInterface(AlertDialog dialog) {
            this.dialog = dialog;
        }
    }

    private String getMIMEType(File file) {
        String type = "*/*";
        String fName = file.getName();
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex < 0) {
            return type;
        }

        String end = fName.substring(dotIndex + 1, fName.length()).toLowerCase();
        if (end.equals("")) return type;
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        return type;
    }

    private void editMusic(View v) {
        // Index is -1 when the tag is out of range; nothing happens if no listener is set.
        int index = getCropPosition(v);
        mCurrentCropModel = getModel(v);
        if (editListener != null) {
            editListener.editMusicClicked(mCurrentCropModel, index);
        }
    }

    public void setCurrentIndex(int index) {
        mCurrentCropPosition = index;
    }

    public int getCurrentIndex() {
        // Falls back to 0 when no row is highlighted.
        return mCurrentCropPosition > -1 ? mCurrentCropPosition : 0;
    }

    public int getCropPosition(View v) {

        int index = -1;
        Object tag = v.getTag();
        // Only an Integer tag within 0 to size-1 counts; with 5 items, a tag of 5 gives -1.
        if (tag != null && (tag instanceof Integer)) {
            int intValue = (int) tag;
            if (intValue >= 0 && intValue < getMusicList().size()) {
                index = intValue;
            }
        }
        return index;
    }

    public MusicModel getModel(View v) {
        Object tag = v.getTag();
        MusicModel model = null;
        // Unlike getCropPosition, no range check is made here; the index goes straight to getItem.
        if (tag != null && (tag instanceof Integer)) {
            int index = (int) tag;
            model = (MusicModel) getItem(index);
        }
        return model;
    }

    public void removeMusic(MusicModel model) {
        // Removal goes through DownloadManager, whose list getMusicList reads, then the list is
        // redrawn; a null model does nothing.
        if (model != null) {
            DownloadManager.getInstance(getContext()).removeCompleteMusic(model);
            notifyDataSetChanged();
        }
    }


}
