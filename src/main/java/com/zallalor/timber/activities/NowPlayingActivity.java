/*
 * Shows and controls the music service's current song. onCreate binds to the service, and once
 * onServiceConnected has the binder it starts mUpdateViews. That runnable redraws the views from
 * the service and reposts itself every 500 ms until the service disconnects or the activity is
 * destroyed. Button taps and seek-bar drags reach the service only while mService is set, and
 * onClick redraws at once rather than waiting for the next tick.
 */
package com.zallalor.timber.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinedor.videoplayer.R;
import com.zallalor.timber.ITimberService;
import com.zallalor.timber.MusicPlayer;

/**
 * The music service's current song: title, artist, play/pause, previous/next in the queue and a
 * seek bar, refreshed twice a second.
 */
public class NowPlayingActivity extends Activity implements ServiceConnection, View.OnClickListener {

    private ITimberService mService;
    private MusicPlayer.ServiceToken mToken;

    private TextView mTitle;
    private TextView mArtist;
    private Button mPlayPause;
    private SeekBar mSeekBar;

    private final Handler mHandler = new Handler();
    /**
     * Reads the service on every tick, so it must only be posted while mService is set; disconnect
     * and destroy both remove it.
     */
    private final Runnable mUpdateViews = new Runnable() {
        @Override
        public void run() {
            updateViews();
            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        mTitle = findViewById(R.id.song_title);
        mArtist = findViewById(R.id.song_artist);
        mPlayPause = findViewById(R.id.play_pause);
        mSeekBar = findViewById(R.id.song_progress);
        mPlayPause.setOnClickListener(this);
        findViewById(R.id.previous).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in updateViews also lands here, with fromUser false, so only drags
                // seek. The progress is in the same unit as duration(), because duration() set the
                // maximum.
                if (fromUser && mService != null) {
                    mService.seek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mToken = MusicPlayer.bindToService(this, this);
    }

    @Override
    protected void onDestroy() {
        // Stops the 500 ms loop before unbinding, so no tick reads the service or touches views
        // after destroy.
        mHandler.removeCallbacks(mUpdateViews);
        if (mToken != null) {
            MusicPlayer.unbindFromService(mToken);
            mToken = null;
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = ITimberService.Stub.asInterface(service);
        // Clears any pending tick first, so a second connection does not start a second loop
        // alongside the first.
        mHandler.removeCallbacks(mUpdateViews);
        if (mService != null) {
            // Draws the first update now; run() then keeps reposting itself.
            mUpdateViews.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
        mHandler.removeCallbacks(mUpdateViews);
    }

    @Override
    public void onClick(View v) {
        if (mService == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play_pause:
                if (mService.isPlaying()) {
                    mService.pause();
                } else {
                    mService.play();
                }
                break;
            case R.id.previous:
                mService.prev();
                break;
            case R.id.next:
                mService.next();
                break;
        }
        updateViews();
    }

    private void updateViews() {
        mTitle.setText(mService.getTrackName());
        mArtist.setText(mService.getArtistName());
        mPlayPause.setText(mService.isPlaying() ? R.string.music_pause : R.string.music_play);
        // The maximum is set before the progress, so a new position beyond the old maximum is not
        // clamped; both long values are cut to int.
        mSeekBar.setMax((int) mService.duration());
        mSeekBar.setProgress((int) mService.position());
    }
}
