/*
 * Plays one remote audio track at a time in a started service. Callers send intents through the
 * static helpers, and onStartCommand routes the operation code to play, pause, stop or release.
 * Progress is reported by broadcasts that carry the current music id. Each new track gets a fresh
 * MediaPlayer that is prepared asynchronously, and mIsPreparing with mIsPlayAfterPrepare carries a
 * play or pause request made during preparation over to onPrepared.
 */
package com.brinedor.videoDownloadSimple;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * 播放服务请与播放页面进行播放同步。比如切歌时需要停止播放；切换界面时，暂停/重启播放。每次播放新音乐
 * 都是重新创建并reset播放器，然后重新播放的。
 */
public class PlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "PlayerService";

    public static final String START_ACTION = "PlayerService";

    /**
     * Read from start intents, and also written into every broadcast so receivers can tell which
     * track it concerns.
     */
    public static final String EXTRA_MUSIC_ID = "player_music_id";
    public static final String EXTRA_PLAY_URL = "player_buff_percent";
    public static final String EXTRA_BUFF_PERCENT = "player_buff_percent";
    public static final String EXTRA_OPERATE = "player_operate";

    /**
     * Codes for EXTRA_OPERATE. OP_NONE is the default when the extra is missing and matches no
     * case, so such an intent does nothing.
     */
    public static final int OP_NONE = -1;
    public static final int OP_PLAY = 0;
    public static final int OP_PAUSE = 1;
    public static final int OP_STOP = 2;
    public static final int OP_RELEASE = 3;

    public static final String BROADCAST_BUFF = "PlayerServic_buff";
    public static final String BROADCAST_PREPARED = "PlayerService_prepared";
    public static final String BROADCAST_COMPLETE = "PlayerService_complete";
    public static final String BROADCAST_PLAY_FAILED = "PlayerService_play_failed";

    /**
     * Null before the first play and after stop, release, completion or a failed load.
     */
    private MediaPlayer mPlayer = null;
    private boolean mIsPreparing = false;
    /**
     * Whether onPrepared should start playback. Each new load sets it to true, and a pause during
     * preparation sets it to false.
     */
    private boolean mIsPlayAfterPrepare = true;

    /**
     * Id of the last track loaded. It is kept after stop or release, so the completion broadcast
     * still names the finished track.
     */
    private String mMusicId = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate: play service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: play service");
        // A null intent, which Android may pass when restarting the service, goes to the base
        // class without running any operation.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String musicId = intent.getStringExtra(EXTRA_MUSIC_ID);
        // An intent without a music id is ignored, even for pause or release.
        if (!TextUtils.isEmpty(musicId)) {
            int op = intent.getIntExtra(EXTRA_OPERATE, OP_NONE);
            switch (op) {
                case OP_PLAY:
                    String urlPath = intent.getStringExtra(EXTRA_PLAY_URL);
                    play(musicId, urlPath);
                    break;

                case OP_PAUSE:
                    pause();
                    break;

                case OP_STOP:
                    stop();
                    break;

                case OP_RELEASE:
                    release();
                    break;
            }
        }
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    @Override
    public void onDestroy() {
        release();

        super.onDestroy();
        Log.i(TAG, "play service destroyed");
    }

    /**
     * The same id (compared ignoring case) with a loaded player resumes or keeps preparing, a
     * missing URL fails, and anything else loads the URL as a new track. For example, playing id A
     * while A is paused resumes it, while playing B frees A and loads B.
     */
    private void play(String musicId, String musicPath) {
        if (mPlayer != null && mMusicId.equalsIgnoreCase(musicId)) {
            //如果是同一首音乐，则恢复播放(暂停播放时使用start方法即可恢复播放)
            start();
        }
        else if (TextUtils.isEmpty(musicPath)) {
            // The id is stored only for a new load, so this broadcast carries the previous
            // mMusicId.
            sendBroadcast(BROADCAST_PLAY_FAILED);
        }
        else {
            mMusicId = musicId;
            play(musicPath);
        }
    }

    /**
     * Frees the current player and builds a new one on every call, then prepares it
     * asynchronously. It returns true once preparation has begun; on false, the failure broadcast
     * has already been sent.
     */
    public boolean play(String url) {
        mIsPlayAfterPrepare = true;
        try {
            // release clears the old player's listeners first, so no late callback from it reaches
            // this service.
            release();

            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            //MediaPlayer.setDataSource()调用前要调用 reset()
            mPlayer.reset();
            mPlayer.setDataSource(url);
            //异步准备，完成后在onPrepared中处理
            mPlayer.prepareAsync();
            mIsPreparing = true;
            return true;
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // A player that did not load cannot start; freed, so the next play of this id loads again.
        mPlayer.release();
        mPlayer = null;
        sendBroadcast(BROADCAST_PLAY_FAILED);
        return false;
    }

    /**
     * During preparation it only records the wish to play, which onPrepared acts on; otherwise it
     * starts or resumes the player directly.
     */
    public void start() {
        if (mIsPreparing) {
            mIsPlayAfterPrepare = true;
        } else {
            mPlayer.start();
        }
    }

    /**
     * A pause during preparation cancels the automatic start, leaving the track prepared but
     * silent. A later play of the same id then reaches start and plays it.
     */
    public void pause() {
        if (mIsPreparing) {
            mIsPlayAfterPrepare = false;
        } else if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    private void stop() {
        if (mPlayer != null) {
            // A stopped player cannot start again without preparing, so it is freed and the next
            // play of this id loads the track again.
            release();
        }
    }

    /**
     * Listeners are cleared before stop and release, so no callback arrives for a freed player.
     * With no player loaded this does nothing.
     */
    public void release() {
        if (mPlayer != null) {
            mPlayer.setOnBufferingUpdateListener(null);
            mPlayer.setOnPreparedListener(null);
            mPlayer.setOnCompletionListener(null);

            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.i(TAG, "onBufferingUpdate: percent=" + percent);
        sendBroadcast(BROADCAST_BUFF, percent);
    }

    /**
     * Clears mIsPreparing before calling start, so start plays instead of only recording the wish.
     * The prepared broadcast goes out whether or not playback starts.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsPreparing = false;
        sendBroadcast(BROADCAST_PREPARED);

        if (mIsPlayAfterPrepare) {
            //prepare完成后立刻播放
            start();
        }
    }

    /**
     * Frees the player, so a later play of the same id loads it again from its URL.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
        sendBroadcast(BROADCAST_COMPLETE);
    }

    /**
     * Sent with Context.sendBroadcast, so any receiver registered for the action gets it.
     */
    private void sendBroadcast(String broadcastAction, int percent) {
        Log.i(TAG, "play service sendBroadcast: " + broadcastAction);
        Intent intent = new Intent(broadcastAction);
        intent.putExtra(EXTRA_MUSIC_ID, mMusicId);
        intent.putExtra(EXTRA_BUFF_PERCENT, percent);
        sendBroadcast(intent);
    }

    private void sendBroadcast(String broadcastAction) {
        Log.i(TAG, "play service sendBroadcast: " + broadcastAction);
        Intent intent = new Intent(broadcastAction);
        intent.putExtra(EXTRA_MUSIC_ID, mMusicId);
        sendBroadcast(intent);
    }

    /**
     * Each static helper starts the service with an intent carrying the music id and one operation
     * code. stopPlayer sends OP_RELEASE, which frees the player.
     */
    public static void playMusic(Context context, String musicId, String urlPath) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(START_ACTION);
        intent.putExtra(EXTRA_MUSIC_ID, musicId);
        intent.putExtra(EXTRA_PLAY_URL, urlPath);
        intent.putExtra(EXTRA_OPERATE, OP_PLAY);
        context.startService(intent);
    }

    /**
     * Only a non-empty id is required; pause acts on whatever player is loaded, whatever id is
     * passed.
     */
    public static void pauseMusic(Context context, String musicId) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(START_ACTION);
        intent.putExtra(EXTRA_MUSIC_ID, musicId);
        intent.putExtra(EXTRA_OPERATE, OP_PAUSE);
        context.startService(intent);
    }

    /**
     * OP_STOP has the same effect as OP_RELEASE, since stop frees the player.
     */
    public static void stopMusic(Context context, String musicId) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(START_ACTION);
        intent.putExtra(EXTRA_MUSIC_ID, musicId);
        intent.putExtra(EXTRA_OPERATE, OP_STOP);
        context.startService(intent);
    }

    public static void stopPlayer(Context context, String musicId) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(START_ACTION);
        intent.putExtra(EXTRA_MUSIC_ID, musicId);
        intent.putExtra(EXTRA_OPERATE, OP_RELEASE);
        context.startService(intent);
    }

}
