/*
 * Reads one MediaStore playlist's member rows, sorted by play order, into Songs. It returns an
 * empty list when the query gives no cursor.
 */
package com.zallalor.timber.dataloaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.zallalor.timber.models.Song;

import java.util.ArrayList;
import java.util.List;

public class PlaylistSongLoader {

    /**
     * The playlist's songs in play order; Song.id is the audio id of each member.
     */
    public static List<Song> getSongsInPlaylist(Context context, long playlistId) {
        List<Song> songs = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID,
                        MediaStore.Audio.Playlists.Members.ALBUM_ID,
                        MediaStore.Audio.Playlists.Members.TITLE},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        if (cursor == null) {
            return songs;
        }
        try {
            while (cursor.moveToNext()) {
                // Indexes 0, 1 and 2 follow the projection order: audio id, album id, title. The
                // member's own row id is not read.
                songs.add(new Song(cursor.getLong(0), cursor.getLong(1), cursor.getString(2)));
            }
        } finally {
            // Closed in finally, so a read that fails still releases the cursor.
            cursor.close();
        }
        return songs;
    }
}
