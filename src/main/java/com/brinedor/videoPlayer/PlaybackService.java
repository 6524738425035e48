package com.brinedor.videoPlayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

/**
 * Holds the app's background MediaPlayer.
 */
public class PlaybackService extends Service {

    private final IBinder mBinder = new LocalBinder();
    private MediaPlayer mMediaPlayer;
    private boolean mPrepared = false;
    private boolean mDetectHeadset = false;

    private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // headphones unplugged: pause instead of playing through the speaker
            if (mPrepared && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
    };

    public class LocalBinder extends Binder {
        PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaPlayer = newMediaPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        detectHeadset(false);
        mMediaPlayer.release();
        super.onDestroy();
    }

    private MediaPlayer newMediaPlayer() {
        mPrepared = false;
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
            }
        });
        return player;
    }

    /** Drops the current player and starts over with a fresh one. */
    public void restartMediaPlayer() {
        mMediaPlayer.release();
        mMediaPlayer = newMediaPlayer();
    }

    public void detectHeadset(boolean enable) {
        if (enable == mDetectHeadset)
            return;
        if (enable) {
            registerReceiver(mHeadsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } else {
            unregisterReceiver(mHeadsetReceiver);
        }
        mDetectHeadset = enable;
    }

    /** Seeks the loaded media to ms; nothing happens before media is prepared. */
    public void setTime(long ms) {
        if (mPrepared) {
            mMediaPlayer.seekTo((int) ms);
        }
    }

    public static class Client {

        public interface Callback {
            void onConnected(PlaybackService service);

            void onDisconnected();
        }

        private final Context mContext;
        private final Callback mCallback;
        private boolean mBound = false;

        private final ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mCallback.onConnected(((LocalBinder) service).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mCallback.onDisconnected();
            }
        };

        // the context is only kept here: an Activity passes itself from a field initialiser
        public Client(Context context, Callback callback) {
            mContext = context;
            mCallback = callback;
        }

        public void connect() {
            if (mBound)
                return;
            mBound = mContext.bindService(new Intent(mContext, PlaybackService.class),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        public void disconnect() {
            if (!mBound)
                return;
            mContext.unbindService(mServiceConnection);
            mBound = false;
            mCallback.onDisconnected();
        }
    }
}
