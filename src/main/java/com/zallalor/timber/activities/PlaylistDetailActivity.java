/*
 * Lists one playlist's songs and plays from the tapped one. onCreate reads the id, name and type
 * extras and loads the songs through loadSongs. It keeps their ids in mSongIds in the same order
 * as the title rows, so a row position is also an index into mSongIds. The activity holds a
 * service binding from onCreate to onDestroy. A tap hands the whole id array and the start
 * position to MusicPlayer.playAll, then opens NowPlayingActivity.
 */
package com.zallalor.timber.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.videoplayer.R;
import com.zallalor.timber.MusicPlayer;
import com.zallalor.timber.dataloaders.LastAddedLoader;
import com.zallalor.timber.dataloaders.PlaylistSongLoader;
import com.zallalor.timber.dataloaders.SongLoader;
import com.zallalor.timber.dataloaders.TopTracksLoader;
import com.zallalor.timber.models.Song;
import com.zallalor.timber.utils.NavigationUtils;
import com.zallalor.timber.utils.TimberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's name and songs (a built-in list or a stored playlist, by the type extra); a song
 * tap plays the playlist from that song and opens now playing.
 */
public class PlaylistDetailActivity extends Activity {

    private MusicPlayer.ServiceToken mToken;
    private long mPlaylistId;
    private long[] mSongIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);
        Intent intent = getIntent();
        // Read before loadSongs, because its default case queries by this id; it is -1 when the
        // extra is absent.
        mPlaylistId = intent.getLongExtra(NavigationUtils.EXTRA_PLAYLIST_ID, -1);
        ((TextView) findViewById(R.id.playlist_name)).setText(intent.getStringExtra(NavigationUtils.EXTRA_PLAYLIST_NAME));

        List<Song> songs = loadSongs(intent.getStringExtra(NavigationUtils.EXTRA_PLAYLIST_TYPE));
        mSongIds = new long[songs.size()];
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            mSongIds[i] = songs.get(i).id;
            titles.add(songs.get(i).title);
        }
        ListView list = findViewById(R.id.playlist_songs);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the third row passes the full array with position 2, which is
                // mSongIds[2], the song shown in that row.
                MusicPlayer.playAll(PlaylistDetailActivity.this, mSongIds, position, mPlaylistId,
                        TimberUtils.IdType.Playlist, false);
                startActivity(new Intent(PlaylistDetailActivity.this, NowPlayingActivity.class));
            }
        });

        mToken = MusicPlayer.bindToService(this, null);
    }

    @Override
    protected void onDestroy() {
        if (mToken != null) {
            MusicPlayer.unbindFromService(mToken);
            mToken = null;
        }
        super.onDestroy();
    }

    private List<Song> loadSongs(String type) {
        // Three type strings pick a built-in list; any other type reads the stored playlist
        // mPlaylistId.
        switch (type) {
            case "navigate_playlist_lastadded":
                return LastAddedLoader.getLastAddedSongs(this);
            case "navigate_playlist_recent":
                // The constructor stores its result for the calling thread, so getCursor on the
                // next line, on the same thread, returns this list; the loader object itself is
                // not kept.
                new TopTracksLoader(this, TopTracksLoader.QueryType.RecentSongs);
                return SongLoader.getSongsForCursor(TopTracksLoader.getCursor());
            case "navigate_playlist_toptracks":
                new TopTracksLoader(this, TopTracksLoader.QueryType.TopTracks);
                return SongLoader.getSongsForCursor(TopTracksLoader.getCursor());
            default:
                return PlaylistSongLoader.getSongsInPlaylist(this, mPlaylistId);
        }
    }
}
