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
import android.media.TimedText;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Plays one video at a time with a MediaPlayer. Bound through Client; the player is released
 * when the last client unbinds.
 */
public class PlaybackService extends Service {

    /** Told about the loaded media; called on the main thread. */
    public interface PlayerListener {
        void onPrepared();

        void onCompletion();

        void onError();

        void onTimedText(String text);
    }

    private final IBinder mBinder = new LocalBinder();
    private MediaPlayer mMediaPlayer;
    private boolean mPrepared = false;
    private boolean mDetectHeadset = false;
    private Uri mUri;
    // where playback starts once the media is prepared
    private long mStartTime = 0;
    private SurfaceHolder mDisplay;
    private PlayerListener mListener;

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
                if (mStartTime > 0)
                    mp.seekTo((int) mStartTime);
                mp.start();
                if (mListener != null)
                    mListener.onPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null)
                    mListener.onCompletion();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mPrepared = false;
                if (mListener != null)
                    mListener.onError();
                return true;
            }
        });
        player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                if (mListener != null)
                    mListener.onTimedText(text != null ? text.getText() : null);
            }
        });
        player.setDisplay(mDisplay);
        return player;
    }

    public void setListener(PlayerListener listener) {
        mListener = listener;
    }

    /** Opens uri and starts playing it from startTime ms once prepared. */
    public void load(Uri uri, long startTime) {
        mUri = uri;
        mStartTime = startTime;
        mPrepared = false;
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(this, uri);
        } catch (IOException e) {
            if (mListener != null)
                mListener.onError();
            return;
        }
        mMediaPlayer.prepareAsync();
    }

    public void setDisplay(SurfaceHolder holder) {
        mDisplay = holder;
        mMediaPlayer.setDisplay(holder);
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public void play() {
        if (mPrepared)
            mMediaPlayer.start();
    }

    public void pause() {
        if (mPrepared && mMediaPlayer.isPlaying())
            mMediaPlayer.pause();
    }

    /** Position in ms; before the media is prepared, the position it will start at. */
    public long getTime() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : mStartTime;
    }

    public long getLength() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    /** Seeks to ms; before the media is prepared, playback will start there. */
    public void setTime(long ms) {
        if (mPrepared) {
            mMediaPlayer.seekTo((int) ms);
        } else {
            mStartTime = ms;
        }
    }

    /** Adds a SubRip file to the prepared media and shows it. */
    public void addSubtitle(String path) throws IOException {
        mMediaPlayer.addTimedTextSource(path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
        MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
        for (int i = tracks.length - 1; i >= 0; i--) {
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                mMediaPlayer.selectTrack(i);
                break;
            }
        }
    }

    /** Drops the current player and starts over with a fresh one, on the same media and time. */
    public void restartMediaPlayer() {
        long time = getTime();
        mMediaPlayer.release();
        mMediaPlayer = newMediaPlayer();
        if (mUri != null)
            load(mUri, time);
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
