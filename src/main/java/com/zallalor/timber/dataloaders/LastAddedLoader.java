/*
 * Loads every MediaStore audio row flagged as music, newest added first, as Songs. The projection
 * gives SongLoader the _ID, ALBUM_ID and TITLE columns it looks up by name.
 */
package com.zallalor.timber.dataloaders;

import android.content.Context;
import android.provider.MediaStore;

import com.zallalor.timber.models.Song;

import java.util.List;

public class LastAddedLoader {

    /**
     * All music on external storage, newest first.
     */
    public static List<Song> getLastAddedSongs(Context context) {
        return SongLoader.getSongsForCursor(context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media.IS_MUSIC + "=1", null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC"));
    }
}
