package com.zallalor.timber.dataloaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Queries the music for a built-in playlist page and keeps the cursor for getCursor(). No play
 * counts or play history are recorded yet, so both lists are ordered by date added, newest
 * first.
 */
public class TopTracksLoader {

    private static Cursor mCursor;

    public TopTracksLoader(Context context, QueryType type) {
        mCursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media.IS_MUSIC + "=1", null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    public static Cursor getCursor() {
        return mCursor;
    }

    public enum QueryType {
        RecentSongs, TopTracks
    }
}
