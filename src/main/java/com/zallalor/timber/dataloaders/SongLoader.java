/*
 * Turns any cursor that carries the MediaStore audio _ID, ALBUM_ID and TITLE columns into a list
 * of Songs, in cursor order.
 */
package com.zallalor.timber.dataloaders;

import android.database.Cursor;
import android.provider.MediaStore;

import com.zallalor.timber.models.Song;

import java.util.ArrayList;
import java.util.List;

public class SongLoader {

    /**
     * Reads _ID, ALBUM_ID and TITLE of every row and closes the cursor; a null cursor gives an
     * empty list.
     */
    public static List<Song> getSongsForCursor(Cursor cursor) {
        List<Song> songs = new ArrayList<>();
        if (cursor == null) {
            return songs;
        }
        try {
            // Columns are found by name, so any projection order works. A missing column throws
            // before the loop, and the finally block still closes the cursor.
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            while (cursor.moveToNext()) {
                songs.add(new Song(cursor.getLong(idColumn), cursor.getLong(albumIdColumn),
                        cursor.getString(titleColumn)));
            }
        } finally {
            cursor.close();
        }
        return songs;
    }
}
