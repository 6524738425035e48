/*
 * Builds the playlist card list: three built-in entries named from string resources, then the
 * MediaStore's playlists sorted by name. onCreateView gives the adapter no data. onResume, which
 * always follows it, loads the list and tells the adapter it changed, so each return to the screen
 * shows current playlists.
 */
package com.zallalor.timber.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.videoplayer.R;
import com.zallalor.timber.adapters.PlayListAdapter;
import com.zallalor.timber.models.Playlist;

import java.util.ArrayList;

/**
 * The playlist cards: the three built-in lists, then the MediaStore's playlists. Reloaded on every
 * resume, so counts follow new downloads and plays.
 */
public class PlaylistFragment extends Fragment {

    private PlayListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new PlayListAdapter(getActivity(), null);
        recyclerView.setAdapter(mAdapter);
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replacing the data set does not redraw on its own; the notify below makes the list
        // refresh.
        mAdapter.updateDataSet(loadPlaylists());
        mAdapter.notifyDataSetChanged();
    }

    // positions 0-2 are the adapter's built-in lists; their ids are not read
    private ArrayList<Playlist> loadPlaylists() {
        ArrayList<Playlist> playlists = new ArrayList<>();
        // The built-in entries come first because the adapter treats positions 0 to 2 as these
        // lists.
        playlists.add(new Playlist(-1, getString(R.string.music_last_added)));
        playlists.add(new Playlist(-2, getString(R.string.music_recently_played)));
        playlists.add(new Playlist(-3, getString(R.string.music_top_tracks)));
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.NAME);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Columns by projection index: 0 is the playlist id, 1 its name.
                    playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1)));
                }
            } finally {
                // A failed read still closes the cursor; a null cursor leaves only the three
                // built-in entries.
                cursor.close();
            }
        }
        return playlists;
    }
}
