package com.zallalor.timber.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The music service's own record of plays: per song, how often it was started and when it was
 * last started (a running number, highest = most recent).
 */
public class SongPlayRecord extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "song_plays.db";

    public SongPlayRecord(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE plays (audio_id INTEGER PRIMARY KEY, play_count INTEGER NOT NULL,"
                + " last_played INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addPlay(long audioId) {
        SQLiteDatabase db = getWritableDatabase();
        Object[] args = new Object[]{audioId};
        db.execSQL("INSERT OR IGNORE INTO plays (audio_id, play_count, last_played) VALUES (?, 0, 0)", args);
        db.execSQL("UPDATE plays SET play_count = play_count + 1,"
                + " last_played = (SELECT MAX(last_played) FROM plays) + 1 WHERE audio_id = ?", args);
    }

    /**
     * The ids of the played songs, most played first or most recently played first.
     */
    public long[] getSongIds(boolean mostPlayed) {
        Cursor cursor = getReadableDatabase().query("plays", new String[]{"audio_id"}, null, null, null, null,
                mostPlayed ? "play_count DESC, last_played DESC" : "last_played DESC");
        try {
            long[] ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getLong(0);
            }
            return ids;
        } finally {
            cursor.close();
        }
    }
}
