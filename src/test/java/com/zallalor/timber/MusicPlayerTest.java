/*
 * Tests the music side on top of MusicTestHost. A tap on a downloaded song in
 * DownloadStateActivity must start playback in MusicService and open NowPlayingActivity, and the
 * now-playing controls must move through and pause the queue. MusicPlayer's playlist helpers must
 * create and fill playlists in the media provider. setUp builds a fresh host for each test; that
 * writes both songs, registers the provider and binds the service.
 */
package com.zallalor.timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinedor.videoDownloadSimple.DownloadManager;
import com.brinedor.videoDownloadSimple.DownloadStateActivity;
import com.brinedor.videoDownloadSimple.MusicModel;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.activities.NowPlayingActivity;
import com.zallalor.timber.dataloaders.PlaylistSongLoader;
import com.zallalor.timber.models.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private MusicTestHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new MusicTestHost();
    }

    @Test
    public void tapOnDownloadedSongPlaysItsQueueInNowPlaying() {
        // Both songs go into "MyDownload", and their media ids come back in first, second order;
        // each download model carries its song's id as its mid.
        long[] ids = mHost.seedMyDownload();
        List<MusicModel> downloaded = DownloadManager.getInstance(mHost.context).getDownloadedList();
        // The list the manager hands out is emptied and refilled with exactly the two host songs,
        // then cleared again at the end of the test.
        downloaded.clear();
        downloaded.add(download(mHost.first, ids[0]));
        downloaded.add(download(mHost.second, ids[1]));

        DownloadStateActivity activity = Robolectric.buildActivity(DownloadStateActivity.class,
                new Intent().putExtra("from_homeFragment", "true")).setup().get();
        // Idling lets the list lay out its rows before the second row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.download_state_listview_complete);
        // Row 1 is the second download, so the service must open second.mp3.
        list.getChildAt(1).findViewById(R.id.music_item).performClick();

        assertEquals(DataSource.toDataSource(mHost.second.getAbsolutePath()), mHost.playing());
        // mPlayer is read from the service the host built, which is the instance handed to every
        // bindService call.
        assertTrue(mHost.service.mPlayer.isPlaying());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), started.getComponent().getClassName());
        NowPlayingActivity nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) nowPlaying.findViewById(R.id.song_title);
        assertEquals("Second Song", title.getText().toString());
        assertEquals("Artist Two", ((TextView) nowPlaying.findViewById(R.id.song_artist)).getText().toString());
        // 180000 ms is the duration the host registered for each file with both the retriever and
        // the media player shadows.
        assertEquals(180000, ((SeekBar) nowPlaying.findViewById(R.id.song_progress)).getMax());

        // With the second of two songs playing, next must give the first, so the queue goes from
        // its end back to its start.
        nowPlaying.findViewById(R.id.next).performClick();
        assertEquals(DataSource.toDataSource(mHost.first.getAbsolutePath()), mHost.playing());
        assertEquals("First Song", title.getText().toString());

        // Pressed while playing, play_pause must leave the player stopped.
        nowPlaying.findViewById(R.id.play_pause).performClick();
        assertFalse(mHost.service.mPlayer.isPlaying());
        downloaded.clear();
    }

    @Test
    public void createPlaylistGivesTheExistingPlaylistsId() {
        // Any id other than -1 means a playlist row was made. A second call with the same name
        // must return that same id rather than add a duplicate, and a new name must get a
        // different id.
        long id = MusicPlayer.createPlaylist(mHost.context, "MyDownload");
        assertNotEquals(-1, id);
        assertEquals(id, MusicPlayer.createPlaylist(mHost.context, "MyDownload"));
        assertNotEquals(id, MusicPlayer.createPlaylist(mHost.context, "Other"));
    }

    @Test
    public void addToPlaylistAppendsOnlyNewMembers() {
        long first = mHost.songId(mHost.first);
        long second = mHost.songId(mHost.second);
        long playlistId = MusicPlayer.createPlaylist(mHost.context, "MyDownload");
        // Adding second, then first and second, must leave second only once: members already
        // present are skipped and new ones appended after them, giving second, first.
        MusicPlayer.addToPlaylist(mHost.context, new long[]{second}, playlistId);
        MusicPlayer.addToPlaylist(mHost.context, new long[]{first, second}, playlistId);

        List<Song> songs = PlaylistSongLoader.getSongsInPlaylist(mHost.context, playlistId);
        assertEquals(2, songs.size());
        assertEquals(second, songs.get(0).id);
        assertEquals(first, songs.get(1).id);
    }

    /**
     * Builds a download entry for a host file: the local path points at the file, and the mid
     * holds the media id as a decimal string.
     */
    private static MusicModel download(File file, long songId) {
        MusicModel model = new MusicModel();
        model.setTitle(file.getName());
        model.setDownloadUrl("http://api.media-service.example/files/" + file.getName());
        model.setNativeFileUrl(file.getAbsolutePath());
        model.setMid(String.valueOf(songId));
        return model;
    }
}
