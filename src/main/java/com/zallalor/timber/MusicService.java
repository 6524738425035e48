/*
 * Keeps a queue of MediaStore audio ids and a position in it. open, next, prev and track
 * completion move the position and then call playCurrent, which looks up the row, resets and
 * prepares the single MediaPlayer synchronously, starts it and records the play. mPrepared gates
 * the binder calls that need a prepared player. Clients reach the service through the binder
 * returned by onBind.
 */
package com.zallalor.timber;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore;

import com.zallalor.timber.provider.SongPlayRecord;

import java.io.IOException;

/**
 * Plays a queue of MediaStore songs with a MediaPlayer on each song's file, and records every song
 * it starts in SongPlayRecord.
 */
public class MusicService extends Service {

    MediaPlayer mPlayer;
    private boolean mPrepared;
    /**
     * Empty with position -1 until open is called.
     */
    private long[] mQueue = new long[0];
    private int mQueuePosition = -1;
    private String mTrackName;
    private String mArtistName;

    private final IBinder mBinder = new ITimberService.Stub() {
        @Override
        public void open(long[] list, int position) {
            MusicService.this.open(list, position);
        }

        @Override
        public boolean isPlaying() {
            return mPlayer.isPlaying();
        }

        @Override
        public void play() {
            if (mPrepared) {
                mPlayer.start();
            }
        }

        @Override
        public void pause() {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }

        @Override
        public void next() {
            MusicService.this.next();
        }

        @Override
        public void prev() {
            if (mQueue.length > 0) {
                // Steps back with wrap-around; for example, length 3 and position 0 give (0 + 3 -
                // 1) % 3 = 2.
                mQueuePosition = (mQueuePosition + mQueue.length - 1) % mQueue.length;
                playCurrent();
            }
        }

        @Override
        public long position() {
            // Reports 0 while nothing is prepared, for example after a failed load.
            return mPrepared ? mPlayer.getCurrentPosition() : 0;
        }

        @Override
        public long duration() {
            return mPrepared ? mPlayer.getDuration() : 0;
        }

        @Override
        public void seek(long position) {
            if (mPrepared) {
                // MediaPlayer.seekTo takes int milliseconds.
                mPlayer.seekTo((int) position);
            }
        }

        @Override
        public String getTrackName() {
            return mTrackName;
        }

        @Override
        public String getArtistName() {
            return mArtistName;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops at the end of the queue instead of wrapping; for example, with length 3,
                // finishing position 2 starts nothing.
                if (mQueuePosition < mQueue.length - 1) {
                    next();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mPlayer.release();
        super.onDestroy();
    }

    private void open(long[] list, int position) {
        // Copied so later changes to the caller's array do not alter the queue.
        mQueue = list.clone();
        mQueuePosition = position;
        playCurrent();
    }

    private void next() {
        if (mQueue.length > 0) {
            // Wraps to the start; for example, position 2 of 3 gives 0.
            mQueuePosition = (mQueuePosition + 1) % mQueue.length;
            playCurrent();
        }
    }

    private void playCurrent() {
        long id = mQueue[mQueuePosition];
        // Marked unprepared before reset so play, seek, position and duration ignore the player
        // until a new prepare succeeds.
        mPrepared = false;
        mPlayer.reset();
        mTrackName = null;
        mArtistName = null;
        String path = null;
        Cursor cursor = getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                    mTrackName = cursor.getString(1);
                    mArtistName = cursor.getString(2);
                }
            } finally {
                cursor.close();
            }
        }
        // No matching row, or a row without a file path, leaves the player reset, unprepared and
        // silent, with null names.
        if (path == null) {
            return;
        }
        try {
            mPlayer.setDataSource(path);
            // prepare is synchronous and blocks the calling thread until the file is loaded.
            mPlayer.prepare();
        } catch (IOException e) {
            // A file that fails to load leaves mPrepared false, and nothing is recorded.
            return;
        }
        mPrepared = true;
        mPlayer.start();
        // A play is recorded only once start has been reached, and the record is closed even if
        // addPlay throws.
        SongPlayRecord record = new SongPlayRecord(this);
        try {
            record.addPlay(id);
        } finally {
            record.close();
        }
    }
}
