/*
 * Prepares the device state the music tests rely on, in order: the song files and their shadow
 * metadata, then the media content provider, then the mp3 MIME mapping, and last the MusicService.
 * The service's binder is registered so that any bindService for MusicService returns this one
 * instance. Tests then read song ids back from the provider by file path and seed the "MyDownload"
 * playlist through MusicPlayer. They also compare what the service's player has open with
 * DataSource values built from the files' paths.
 */
package com.zallalor.timber;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.brinedor.host.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part for the music tests: two MP3 files in Music ("First Song", "Second Song"), the
 * MediaStore stand-in over them, the device's MIME table for mp3, and the music service created
 * and handed to binders as Android would.
 */
public class MusicTestHost {

    public final Context context = RuntimeEnvironment.getApplication();
    public final File first;
    public final File second;
    public final MusicService service;

    public MusicTestHost() throws IOException {
        // A Music folder under external storage; the folder-browser test finds it by this name.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        first = placeSong(new File(music, "first.mp3"), "First Song", "Artist One");
        second = placeSong(new File(music, "second.mp3"), "Second Song", "Artist Two");
        // Registered under the "media" authority, which MediaStore's content URIs use.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        // Created but not started; the binder registered next is what activities get when they
        // bind.
        service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MusicService.class), service.onBind(new Intent()));
    }

    /**
     * "MyDownload" with both songs, as the downloads make it; returns the songs' ids.
     */
    public long[] seedMyDownload() {
        // Ids are read first, so the playlist receives them in first, second order. createPlaylist
        // returns the existing id for a known name, so seeding twice reuses the same playlist.
        long[] ids = {songId(first), songId(second)};
        MusicPlayer.addToPlaylist(context, ids, MusicPlayer.createPlaylist(context, "MyDownload"));
        return ids;
    }

    public long songId(File file) {
        // Matches the DATA column against the file's absolute path and returns the first row's
        // _ID; try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * The file the service's player has open.
     */
    public DataSource playing() {
        // The shadow keeps the data source last set on the player; tests compare it with
        // DataSource.toDataSource of the expected file's absolute path.
        return shadowOf(service.mPlayer).getDataSource();
    }

    private static File placeSong(File file, String title, String artist) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes only make the file exist with a size. Title, artist, duration and
            // playback info all come from the shadows, keyed by the path.
            out.write(new byte[2048]);
        }
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        // 180000 ms, three minutes, is registered both as retriever metadata and as the player's
        // MediaInfo length, so the seek bar maximum and the player agree.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(180000, 0));
        return file;
    }
}
