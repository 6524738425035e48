/*
 * Browses external storage one directory at a time, starting at its root and never going above it.
 * refreshListView rebuilds mFileModels, the list the adapter shares, for mCurrentDir. onItemClick
 * either moves mCurrentDir into the tapped folder or its parent and rebuilds, or passes the file
 * to play. Audio is looked up in the MediaStore by path and played through the music service,
 * whose binding lasts from onCreate to onDestroy; video goes to VideoPlayerActivity.
 */
package com.zallalor.timber.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brinedor.videoPlayer.VideoPlayerActivity;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.MusicPlayer;
import com.zallalor.timber.activities.NowPlayingActivity;
import com.zallalor.timber.utils.TimberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * File browser over external storage: folders first, then files; a parent row goes up, a folder
 * tap enters it, a file tap plays it.
 */
public class FilesFoldersFragment extends Fragment implements AdapterView.OnItemClickListener {

    private final List<FileModel> mFileModels = new ArrayList<>();
    private FoldersListViewAdapter mAdapter;
    private File mRoot;
    private File mCurrentDir;
    private MusicPlayer.ServiceToken mToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToken = MusicPlayer.bindToService(getActivity(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // Set here, before refreshListView below needs them; each new view starts again at the
        // root.
        mRoot = Environment.getExternalStorageDirectory();
        mCurrentDir = mRoot;
        mAdapter = new FoldersListViewAdapter(getActivity(), this, mFileModels);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        refreshListView();
        return listView;
    }

    @Override
    public void onDestroy() {
        if (mToken != null) {
            MusicPlayer.unbindFromService(mToken);
            mToken = null;
        }
        super.onDestroy();
    }

    public void refreshListView() {
        mFileModels.clear();
        // The parent row appears only below the root, so browsing cannot climb out of external
        // storage.
        if (!mCurrentDir.equals(mRoot)) {
            mFileModels.add(new FileModel("..", mCurrentDir.getParent(), true, "", true));
        }
        // listFiles gives null when the directory cannot be read; the list then holds at most the
        // parent row.
        File[] files = mCurrentDir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        // Directories sort before files. Within each group names compare ignoring
                        // case, so "b.mp3" follows "A.mp3".
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                // Names starting with a dot are skipped; the ".." row was added by hand above, not
                // taken from this listing.
                if (file.getName().startsWith(".")) {
                    continue;
                }
                FileModel model;
                if (file.isDirectory()) {
                    model = new FileModel(file.getName(), file.getAbsolutePath(), true);
                } else {
                    model = new FileModel(file.getName(), file.getAbsolutePath(), false,
                            Formatter.formatShortFileSize(getActivity(), file.length()));
                    String name = file.getName();
                    // The extension is the text after the last dot, lowercased: "Clip.MP4" gives
                    // "mp4". A name with no dot gives index 0, so the whole name is looked up. An
                    // unknown extension leaves mimeType null.
                    model.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
                }
                mFileModels.add(model);
            }
        }
        // The adapter holds this same list, so it only needs telling that the contents changed.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileModel fileModel = mFileModels.get(position);
        if (fileModel.isDirectory) {
            // Also handles the ".." row, whose path is the parent directory.
            mCurrentDir = new File(fileModel.path);
            refreshListView();
        } else {
            play(fileModel);
        }
    }

    /**
     * An audio file plays through the music service (it must be in the MediaStore), a video through
     * VideoPlayerActivity.
     */
    void play(FileModel fileModel) {
        if (fileModel.isAudio()) {
            long songId = -1;
            // Finds the MediaStore id by exact file path. A file with no indexed row leaves songId
            // at -1.
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                    new String[]{fileModel.path}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        songId = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (songId == -1) {
                Toast.makeText(getActivity(), R.string.not_play_music, Toast.LENGTH_SHORT).show();
                return;
            }
            // Plays a one-song queue from index 0, with no source id (-1, IdType.NA).
            MusicPlayer.playAll(getActivity(), new long[]{songId}, 0, -1, TimberUtils.IdType.NA, false);
            startActivity(new Intent(getActivity(), NowPlayingActivity.class));
        } else if (fileModel.isVideo()) {
            VideoPlayerActivity.start(getActivity(), Uri.fromFile(new File(fileModel.path)), fileModel.name);
        }
    }
}
