package com.zallalor.timber.dataloaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import com.zallalor.timber.provider.SongPlayRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * The songs of the music service's record of plays, most recent first (RecentSongs) or most played
 * first (TopTracks); getCursor() gives the cursor the calling thread's last loader made. Songs gone
 * from the MediaStore are left out.
 */
public class TopTracksLoader {

    // per thread: the playlist cards build loaders on several pool threads at once
    private static final ThreadLocal<Cursor> mCursor = new ThreadLocal<>();

    public TopTracksLoader(Context context, QueryType type) {
        SongPlayRecord record = new SongPlayRecord(context);
        long[] ids;
        try {
            ids = record.getSongIds(type == QueryType.TopTracks);
        } finally {
            record.close();
        }
        String[] columns = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TITLE};
        MatrixCursor result = new MatrixCursor(columns);
        if (ids.length > 0) {
            StringBuilder selection = new StringBuilder(MediaStore.Audio.Media._ID + " IN (?");
            String[] args = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) {
                    selection.append(",?");
                }
                args[i] = String.valueOf(ids[i]);
            }
            selection.append(")");
            Map<Long, Object[]> rows = new HashMap<>();
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns, selection.toString(), args, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        rows.put(cursor.getLong(0), new Object[]{cursor.getLong(0), cursor.getLong(1),
                                cursor.getString(2)});
                    }
                } finally {
                    cursor.close();
                }
            }
            for (long id : ids) {
                if (rows.containsKey(id)) {
                    result.addRow(rows.get(id));
                }
            }
        }
        mCursor.set(result);
    }

    public static Cursor getCursor() {
        return mCursor.get();
    }

    public enum QueryType {
        RecentSongs, TopTracks
    }
}
