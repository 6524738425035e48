/*
 * Plays local audio through MusicPlayManager in the background and keeps a notification with
 * previous, next, play/pause and a swipe-to-exit action. Commands arrive three ways: start intents
 * (a MSG of 0 starts the track in "url"), ACTIVITY_SERVICE broadcasts from the UI (pause or
 * resume, title update, exit), and the notification's own button broadcasts. After most changes,
 * sendBroadcastToActivity redraws the notification unless exiting and sends the state out on
 * SERVICE_ACTIVITY through one shared Intent. MusicPlayManager calls prepareListener, which adds
 * the title and a new_music flag to that Intent before the same broadcast. The flags isPause,
 * isChangMusic and isExitService are shared between the receivers and onStartCommand.
 */
package com.brinedor.videoDownloadSimple;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import com.brinedor.music.MusicPlayManager;
import com.brinedor.videoplayer.R;

public class LocalPlayerService extends Service implements MusicPlayManager.MediaPlayerListener{
    public static final String START_ACTION = "DownloadVideoPlayerService";
    /**
     * Action the UI sends to control playback; PlayReceiver handles it.
     */
    public static final String ACTIVITY_SERVICE = "VIDEO_DOWNLOAD_ACTIVITY_SERVICE";
    /**
     * Action of the state broadcast sent by sendBroadcastToActivity.
     */
    public static final String SERVICE_ACTIVITY = "VIDEO_DOWNLOAD_SERVICE_ACTIVITY";
    private String musicPath;
    private String musicTitle , musicInfo;

    private boolean isPause = true;
    /**
     * Set only by the previous and next notification buttons and cleared by each start command;
     * sent out as change_music.
     */
    private boolean isChangMusic = false;
    /**
     * Set from the musicExit extra or the exit action and cleared by each start command; while
     * true, sendBroadcastToActivity does not redraw the notification.
     */
    private boolean isExitService = false;
    /**
     * One Intent reused for every state broadcast, so extras added once, such as title and
     * new_music, stay on it for later broadcasts until overwritten.
     */
    private Intent intentToActivity = new Intent(SERVICE_ACTIVITY);
    private PlayReceiver playReceiver;

    /**
     * Value of the MSG extra that starts a new track; it equals the getIntExtra default, so a
     * start intent without MSG also plays.
     */
    private  int PLAY_MSG = 0  ;
    /**
     * Actions for the notification controls; onCreate registers onClickReceiver for all four, and
     * initMyNotification wraps each in a broadcast PendingIntent.
     */
    private  String NOTIFICATION_PREVIOUS_MUSIC = "vd_previous" ;
    private  String NOTIFICATION_NEXT_MUSIC = "vd_next" ;
    private  String NOTIFICATION_PAUSE_MUSIC = "vd_pause" ;
    private  String NOTIFICATION_EXIT = "vd_exit" ;

    private Notification myNotification;
    private NotificationManager myNotificationManager ;
    private String notificationAction ;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients drive the service with start intents and broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        playReceiver = new PlayReceiver();
        IntentFilter intentPlayFilter = new IntentFilter();
        intentPlayFilter. addAction(ACTIVITY_SERVICE);
        // Both receivers are registered here and unregistered in onDestroy.
        registerReceiver(playReceiver, intentPlayFilter);


        IntentFilter intentFilter = new IntentFilter(); //实例化过滤器并设置要过滤的广播
        intentFilter.addAction(NOTIFICATION_PREVIOUS_MUSIC);
        intentFilter.addAction(NOTIFICATION_NEXT_MUSIC);
        intentFilter.addAction(NOTIFICATION_PAUSE_MUSIC);
        intentFilter.addAction(NOTIFICATION_EXIT);
        registerReceiver(onClickReceiver, intentFilter);

        // Makes this service the player's listener so MusicPlayManager can call prepareListener.
        MusicPlayManager.getInstance(getApplicationContext()).setMediaPlayerListener(this);
        myNotificationManager=(NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private class PlayReceiver extends BroadcastReceiver {

        public PlayReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing musicExit counts as false. On exit only the notifications are removed;
            // playback is not touched and no state is broadcast back.
            isExitService = intent.getBooleanExtra("musicExit" , false);
            if (isExitService){
                myNotificationManager.cancelAll();
            }else{

                // A title update only redraws the notification with the new title and leaves the
                // play state as it is.
                if (intent.getBooleanExtra("updateTitle", false)){
                    musicTitle = intent.getStringExtra("title");
                    initMyNotification();
                }else {
                    // A missing isPause defaults to true, so a bare control intent pauses
                    // playback; after acting, the state is broadcast and the notification redrawn.
                    isPause = intent.getBooleanExtra("isPause", true);
                    if (isPause) {
                        stopMusic();
                    } else {
                        playMusic();
                    }
                    sendBroadcastToActivity();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers registered in onCreate are removed before the player singleton is torn
        // down through MusicPlayManager.destroy().
        unregisterReceiver(playReceiver);
        unregisterReceiver(onClickReceiver);

        if (MusicPlayManager.getInstance(getApplicationContext()) != null) {
            MusicPlayManager.getInstance(getApplicationContext());
            MusicPlayManager.destroy();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notificationAction = null ;

        // A null intent, which a restarted sticky service can receive, throws inside this try and
        // is caught, so nothing plays.
        try {
            int msg = intent.getIntExtra("MSG", 0);
            musicPath = intent.getStringExtra("url");
            musicTitle = intent.getStringExtra("title");
            musicInfo = intent.getStringExtra("info");

            isExitService = false;
            isChangMusic = false ;
            // Only PLAY_MSG starts a new track; other MSG values still store the url, title and
            // info, which the next notification redraw shows.
            if (msg == PLAY_MSG) {
                playNewMusic();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Asks the system to recreate the service if its process is killed, without promising a
        // redelivered intent.
        return START_STICKY_COMPATIBILITY;
    }


    private void playNewMusic(){
        // A null or empty path leaves current playback untouched.
        if (musicPath != null && !musicPath.equals("")) {
            MusicPlayManager.getInstance(getApplicationContext()).playBackgroundMusic(musicPath, MusicPlayManager.MUSICTYPE.LOCAL);
        }
    }

    /**
     * playMusic and stopMusic act on the player's MediaPlayer directly and do nothing when none
     * exists yet.
     */
    private void playMusic() {
        if (MusicPlayManager.getInstance(getApplicationContext()).getmMediaPlayer() != null) {
            MusicPlayManager.getInstance(getApplicationContext()).getmMediaPlayer().start();
        }
    }

    private void stopMusic() {
        // 这里只做暂停播放
        if (MusicPlayManager.getInstance(getApplicationContext()).getmMediaPlayer() != null) {
            MusicPlayManager.getInstance(getApplicationContext()).getmMediaPlayer().pause();
        }

    }

    private void sendBroadcastToActivity(){
        // On exit the notification is not redrawn, because the exit paths have just cancelled it;
        // the music_exit and change_music extras go out either way.
        if (!isExitService) {
            initMyNotification();
        }
        intentToActivity.putExtra("music_exit" , isExitService);
        intentToActivity.putExtra("change_music" , isChangMusic);
        sendBroadcast(intentToActivity);
    }

    @Override
    public void prepareListener() {
        // The title comes from the last start intent or title update; new_music marks the
        // broadcast as a track change.
        intentToActivity.putExtra("title", musicTitle);
        intentToActivity.putExtra("new_music",true);
        sendBroadcastToActivity();
    }

    /**
     * Builds the whole notification afresh on each call; posting under id 60 replaces the one
     * already shown rather than adding another.
     */
    private void initMyNotification() {
        myNotification = new Notification(R.drawable.logo, getString(com.andexert.library.R.string.app_name), System.currentTimeMillis());
        // Assigning replaces any flags, so only FLAG_SHOW_LIGHTS is set.
        myNotification.flags = Notification.FLAG_SHOW_LIGHTS;

        RemoteViews contentViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
        contentViews.setImageViewResource(R.id.notification_artist_image, R.drawable.logo);
        contentViews.setTextViewText(R.id.notification_music_title, musicTitle);
        contentViews.setTextViewText(R.id.notification_music_Artist, musicInfo);

        // Shows a pause icon while playing and a play icon otherwise, matching what a tap on that
        // button then does in onClickReceiver.
        if (MusicPlayManager.getInstance(getApplicationContext()).isPlaying()) {
            contentViews.setImageViewResource(R.id.notification_play_button, R.drawable.media_pause_n);
        } else {
            contentViews.setImageViewResource(R.id.notification_play_button, R.drawable.media_play_n);
        }

        myNotification.contentView = contentViews;

        //Pre-musicButton
        Intent previousButtonIntent = new Intent(NOTIFICATION_PREVIOUS_MUSIC);
        // All four PendingIntents use request code 0, yet they stay distinct because their Intents
        // differ in action.
        PendingIntent pendPreviousButtonIntent = PendingIntent.getBroadcast(this, 0, previousButtonIntent, 0);
        contentViews.setOnClickPendingIntent(R.id.notification_previous_song_button, pendPreviousButtonIntent);

        //Next-musicButton
        Intent nextButtonIntent = new Intent(NOTIFICATION_NEXT_MUSIC);
        PendingIntent pendNextButtonIntent = PendingIntent.getBroadcast(this, 0, nextButtonIntent, 0);
        contentViews.setOnClickPendingIntent(R.id.notification_next_song_button, pendNextButtonIntent);

        //pauseButton
        Intent playButtonIntent = new Intent(NOTIFICATION_PAUSE_MUSIC);
        PendingIntent pendPlayButtonIntent = PendingIntent.getBroadcast(this, 0, playButtonIntent, 0);
        contentViews.setOnClickPendingIntent(R.id.notification_play_button, pendPlayButtonIntent);

        //exitButton
        Intent exitButtonIntent = new Intent(NOTIFICATION_EXIT);
        PendingIntent pendingExitButtonIntent = PendingIntent.getBroadcast(this, 0, exitButtonIntent, 0);
        // As the delete intent, swiping the notification away sends the exit broadcast, which
        // pauses playback.
        myNotification.deleteIntent = pendingExitButtonIntent;

        Intent notificationIntent = new Intent(this, DownloadStateActivity.class);
        // Tapping the notification opens DownloadStateActivity with isNotification set to the
        // string "true", not a boolean.
        notificationIntent.putExtra("isNotification" , "true");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        myNotification.contentIntent = contentIntent;

        myNotificationManager.notify(60, myNotification);

    }

    BroadcastReceiver onClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notificationAction = intent.getAction();
            // The four actions are distinct, so at most one branch runs; for any action the state
            // is broadcast afterwards.
            if (notificationAction.equals(NOTIFICATION_PREVIOUS_MUSIC)) {
                // Previous and next set isChangMusic, which stays true until the next start
                // command.
                isChangMusic = true ;
                MusicPlayManager.getInstance(getApplicationContext()).previousNusic();
            }
            if (notificationAction.equals(NOTIFICATION_NEXT_MUSIC)) {
                isChangMusic = true ;
                MusicPlayManager.getInstance(getApplicationContext()).nextPlayMusic();
            }
            if (notificationAction.equals(NOTIFICATION_PAUSE_MUSIC)) {
                // Play/pause toggles on the player's actual playing state, not on isPause, which
                // is left unchanged here.
                if (MusicPlayManager.getInstance(getApplicationContext()).isPlaying())
                    stopMusic();
                else
                    playMusic();
            }
            if (notificationAction.equals(NOTIFICATION_EXIT)) {
                isExitService = true;
                stopMusic();
                myNotificationManager.cancelAll();
                // Exit pauses the player instead of releasing it and sets the player's list index
                // to -1.
                MusicPlayManager.getInstance(getApplicationContext()).setListsIndex(-1);
            }
            sendBroadcastToActivity();
        }
    };
}
