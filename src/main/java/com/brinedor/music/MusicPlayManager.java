/*
 * Plays audio through one shared MediaPlayer and tracks which entry of a music list is selected.
 * Each create method resets the player, attaches the prepare, completion and error listeners, sets
 * the source (an asset, a file path or a URL), prepares it and reapplies the stored volume. An
 * optional trim window seeks to a start time once the source is prepared. A handler checks the
 * position every 200 ms and stops playback past the end time. nextPlayMusic and previousNusic move
 * the static index through the list and pass the chosen track to LocalPlayerService as an intent.
 */
package com.brinedor.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.brinedor.util.FileTraversalManager;
import com.brinedor.videoDownloadSimple.LocalPlayerService;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;

public class MusicPlayManager {
	private static final String TAG = "MusicPlayManager";
	/**
	 * Singleton: getInstance creates it on first use and destroy clears it.
	 */
	private static MusicPlayManager mInstance = null;

	/**
	 * Kept from the first getInstance call; contexts passed in later calls are ignored.
	 */
	private Context mContext = null;
	private MusicPlayHandler mHandler = null;
	private Timer mPlayTimer = null;
	private MediaPlayer mMediaPlayer = null;
	private MediaPlayerListener mPlayerListener = null;
	/**
	 * Stored apart from the player so each new source gets the same level. Both channels start at
	 * 0.5.
	 */
	private float mLeftVolume = 0.5f;
	private float mRightVolume = 0.5f;
	/**
	 * Set by pause and cleared by resume and by every play call. resumeBackgroundMusic acts only
	 * while it is set.
	 */
	private boolean mIsPaused = false;

	private boolean mIsStoped = false;

	/**
	 * Trim points in milliseconds. mTrimStartMs is the seek target after prepare and after rewind.
	 * Only the trimmed playBackgroundMusic sets it, so the plain overload keeps the last value,
	 * which is 0 at first.
	 */
	private int mTrimStartMs;
	private int mTrimEndMs;
	// Unsupported entries skipped in a row by nextPlayMusic or previousNusic.
	private int mSkipCount = 0;
 	/**
 	 * Static, so it outlives destroy() and recreation of the instance. -1 means nothing is
 	 * selected.
 	 */
 	private   static  int  liststIndex  = -1;
    /**
     * Reference kept from setMusicLists; liststIndex indexes into it.
     */
    List<MusicModel>  musicLists = null;
	/**
	 * Selects which create method playBackgroundMusic calls. A null type matches none, so nothing
	 * plays.
	 */
	public static enum MUSICTYPE {
		ASSET, LOCAL, ONLINE
	}

	/**
	 * Called after a prepared source has been started.
	 */
	public static interface MediaPlayerListener {
		void prepareListener();
	}

	private MusicPlayManager(Context context) {
 		this.mContext = context;
        this.mHandler = new MusicPlayHandler();
 	}

	public static MusicPlayManager getInstance(Context context) {
 		if (mInstance == null) {
 			mInstance = new MusicPlayManager(context);
 		}
		return mInstance;
	}

	public void setMediaPlayerListener(MediaPlayerListener playerListener) {
		mPlayerListener = playerListener;
	}
	
	public void setListsIndex(int position){
		liststIndex = position;
	}
	
	public  void setMusicLists(List<MusicModel>  lists){
		this.musicLists=lists;
	}
	
	public MediaPlayer getmMediaPlayer(){
		return mInstance.mMediaPlayer;
	}
	
	public  int getListstIndex(){
		return liststIndex;
	}

	/**
	 * Acts only when a player exists. It stops and releases the player, cancels the timer and
	 * clears the singleton so the next getInstance builds a fresh one. liststIndex is static and
	 * keeps its value.
	 */
	public static void destroy() {
		if (mInstance != null) {
			if (mInstance.mMediaPlayer != null) {
				try {
					mInstance.mMediaPlayer.stop();
					mInstance.mMediaPlayer.release();
					mInstance.mMediaPlayer = null;
					if (mInstance.mPlayTimer != null) {
						mInstance.mPlayTimer.cancel();
						mInstance.mPlayTimer = null;
					}
					mInstance = null;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private MediaPlayer getPlayerInstance() {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}
		return mMediaPlayer;
	}

	/**
	 * Removes pending trim checks, so a plain call plays to the end with no end-trim stop.
	 */
	public void playBackgroundMusic(String path, MUSICTYPE type) {
		mIsStoped = false;
		mIsPaused = false;
		mHandler.removeMessages(MusicPlayHandler.MSG_PLAY_POSITION);
   		if (type == MUSICTYPE.ASSET) {
			createMediaplayerFromAssets(path);
		} else if (type == MUSICTYPE.LOCAL) {
			createMediaplayerFromFilePath(path);			
 		} else if (type == MUSICTYPE.ONLINE) {
			createMediaplayerFromUrl(path);
		}
	}

	public void playBackgroundMusic(String path, MUSICTYPE type,
			double trimStartSeconds, double trimEndSeconds) {
		// The cast applies before the multiply, so only whole seconds are kept: 2.7 becomes 2000
		// ms and 45.9 becomes 45000 ms.
		mTrimStartMs = ((int) trimStartSeconds * 1000);
		mTrimEndMs = ((int) trimEndSeconds * 1000);

		mIsStoped = false;
		mIsPaused = false;
  		if (type == MUSICTYPE.ASSET) {
			createMediaplayerFromAssets(path);
		} else if (type == MUSICTYPE.LOCAL) {
			createMediaplayerFromFilePath(path);
 		} else if (type == MUSICTYPE.ONLINE) {
			createMediaplayerFromUrl(path);
		}
		// Any pending check is removed before a new one is queued, so only one chain of checks
		// runs.
		mHandler.removeMessages(MusicPlayHandler.MSG_PLAY_POSITION);
		mHandler.sendEmptyMessage(MusicPlayHandler.MSG_PLAY_POSITION);
	}

	/**
	 * Uses the same whole-second conversion and moves the end point while checks are running.
	 */
	public void setRightIndex(double trimEndSeconds) {
		mTrimEndMs = ((int) trimEndSeconds * 1000);

	}

	/**
	 * Does nothing unless playing, so a paused player keeps mIsStoped unchanged.
	 */
	public void stopBackgroundMusic() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mIsStoped = true;
		}

	}

	public void pauseBackgroundMusic() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mIsPaused = true;
		}

	}

	/**
	 * Resumes only from a pause made by pauseBackgroundMusic.
	 */
	public void resumeBackgroundMusic() {
		if (mMediaPlayer != null && mIsPaused) {
			mMediaPlayer.start();
			mIsStoped = false;
			mIsPaused = false;
		}

	}

	public  boolean isPlaying(){
		return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
	}
	
	public void rewindBackgroundMusic() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			try {
				// After stop() the player must be prepared again before seekTo and start. Playback
				// restarts at mTrimStartMs.
				mMediaPlayer.prepare();

				mMediaPlayer.seekTo(mTrimStartMs);
				mMediaPlayer.start();
				mIsStoped = false;
				mIsPaused = false;
			} catch (Exception e) {
				Log.e(TAG, "rewindBackgroundMusic: error state");
			}

		}
	}

	/**
	 * Averages the two stored levels but returns 0 while no player exists. With the defaults the
	 * result is 0.5.
	 */
	public float getBackgroundVolume() {
		float volume = 0.0F;
		if (mMediaPlayer != null) {
			volume = (this.mLeftVolume + this.mRightVolume) / 2.0F;
		}
		return volume;
	}

	public void setBackgroundVolume(float volume) {
		this.mRightVolume = volume;
		this.mLeftVolume = volume;
		if (mMediaPlayer != null) {
			mMediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);
		}

	}

	/**
	 * The asset is read through a descriptor with its start offset and length. Any failure,
	 * including a missing asset, is only logged.
	 */
	private void createMediaplayerFromAssets(String path) {
 		try {
 			AssetFileDescriptor assetFileDescritor = mContext.getAssets()
					.openFd(path);
			MediaPlayer mediaPlayer = getPlayerInstance();
			mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(),
						assetFileDescritor.getStartOffset(),
						assetFileDescritor.getLength());
			} finally {
				// The player keeps its own copy of the descriptor.
				assetFileDescritor.close();
			}
 			initPrepareLisener(mediaPlayer);
			initOnCompletionListener(mediaPlayer);
			initErrorListener(mediaPlayer);
 			mediaPlayer.prepare();
			mediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);

		} catch (Exception e) {
			Log.e(TAG, "MusicPlayManagererror: " + e.getMessage(), e);
		}
	}

	/**
	 * A path that does not exist does nothing: the player is not reset and keeps its previous
	 * source. The stream is closed once setDataSource has taken its descriptor.
	 */
	private void createMediaplayerFromFilePath(String path) {
 		try {
			File audioFile = new File(path);
			if (audioFile.exists()) {

				FileInputStream fis = new FileInputStream(audioFile);
				MediaPlayer mediaPlayer = getPlayerInstance();
				mediaPlayer.reset(); 				
 				initPrepareLisener(mediaPlayer);
 				initOnCompletionListener(mediaPlayer);
 				initErrorListener(mediaPlayer);
				try {
					mediaPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
				mediaPlayer.prepare();
				mediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);
 			}

		} catch (IllegalStateException ef) {
			Log.e(TAG, "MusicPlayManagererror: " + ef.getMessage(), ef);
		} catch (Exception e) {
			Log.e(TAG, "MusicPlayManagererror: " + e.getMessage(), e);
		}
	}

	/**
	 * Preparation is asynchronous, so playback begins only in the onPrepared listener. An empty
	 * URL is ignored.
	 */
	private void createMediaplayerFromUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			try {
				MediaPlayer mediaPlayer = getPlayerInstance();
				mediaPlayer.reset();
            	initPrepareLisener(mediaPlayer);
    			initOnCompletionListener(mediaPlayer);
    			initErrorListener(mediaPlayer);
    			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepareAsync();
				mediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);

			} catch (IllegalStateException ef) {
				getPlayerInstance();
				Log.e(TAG, "MusicPlayManagererror: " + ef.getMessage(), ef);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	public int getDuration() {
		return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public void seekTo(int pos) {
		if (mMediaPlayer != null) mMediaPlayer.seekTo(pos);
	}

	@SuppressLint("HandlerLeak")
	private class MusicPlayHandler extends Handler {
		public final static int MSG_PLAY_POSITION = 1;

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_PLAY_POSITION:
		 		doUpdatePlayPosition();
				break;

			default:
				break;
			}
 		}
	}
 
    /**
     * Once preparation completes, the player seeks to the start trim point, starts, and then
     * notifies the registered listener.
     */
    private  void initPrepareLisener(MediaPlayer mediaPlayer) {
	   if(mediaPlayer != null){
		   mediaPlayer.setOnPreparedListener(new OnPreparedListener() {			
				@Override
				public void onPrepared(MediaPlayer mp) {
					if(mMediaPlayer != null){
						mMediaPlayer.seekTo(mTrimStartMs);
						mMediaPlayer.start();
						mPlayerListener.prepareListener();
					}
  				}
			}); 
		  
	   }
 	}
      
    private void  initErrorListener(MediaPlayer mediaPlayer){
    	if(mediaPlayer != null){
    		mediaPlayer.setOnErrorListener(new OnErrorListener() {				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so the completion listener is not
					// called. The reset leaves the player idle until it gets a new source.
					mMediaPlayer.reset();
					return true;
            	}
			});
    	}    	
    } 
  
    private void   initOnCompletionListener(MediaPlayer mediaPlayer){
    	if(mediaPlayer != null){
    		mediaPlayer.setOnCompletionListener(new  OnCompletionListener() {			
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Marks playback as stopped, so the trim check stops queuing itself.
					mIsStoped = true;
						if (mPlayerListener != null) {

 						}
			      }
			 });
    	}
    }

    /**
     * Stops playback once the position passes the end trim point, mTrimEndMs, in milliseconds.
     * The trimmed playBackgroundMusic starts this check; it repeats every 200 ms until playback stops.
     */
    private  void   doUpdatePlayPosition() {
		// With mTrimEndMs at 30000 and a position of 30200, playback stops and mIsStoped becomes
		// true, so no further check is queued. While paused, the check keeps running every 200 ms.
		if (mMediaPlayer != null) {
			int currentPosition = mMediaPlayer.getCurrentPosition();
			if (currentPosition > mTrimEndMs) {
				stopBackgroundMusic();
				if (mPlayerListener != null) {
   				}
   			} else if (!mIsPaused && !mIsStoped) {
				if (mPlayerListener != null) {
 				}
 			}
			if (!mIsStoped) mHandler.sendEmptyMessageDelayed(MusicPlayHandler.MSG_PLAY_POSITION, 200);
		}
    }
     
    /**
     * Advances with wraparound. With 3 items, index 2 goes to 0 and -1 goes to 0. Entries whose
     * path is not a supported type are skipped by recursing, at most once round the list.
     */
    public  void nextPlayMusic(){
    	// Example: with 3 items where index 1 is unsupported, a call from 0 moves to 1, recurses
    	// and plays 2. mSkipCount is reset as each call returns, so the next call counts from 0
    	// again.
    	boolean  isSupport = false;
    	if(musicLists != null && musicLists.size() > 0){
    		liststIndex ++ ;
    		if(liststIndex < 0)
    		liststIndex = musicLists.size() -1;
    		if(liststIndex >= musicLists.size()) 
    			liststIndex = 0;
    		MusicModel  model=musicLists.get(liststIndex);
    		if(model != null &&FileTraversalManager.isSuppirtPlayType(model.getNativeFileUrl()))
    			isSupport = true;
     		if(isSupport)
    			starPlayService(model);
    		else if (++mSkipCount < musicLists.size())
    			nextPlayMusic();
    		mSkipCount = 0;
    	} 
     }
    
    /**
     * Steps back with wraparound. With 3 items, index 0 goes to 2 and -1 goes to 2. Unsupported
     * entries are skipped by recursing, at most once round the list.
     */
    public   void previousNusic(){
       	// Mirrors nextPlayMusic with the index moving down. A null entry counts as unsupported.
       	boolean  isSupport = false;
    	if(musicLists != null && musicLists.size() > 0){
    		liststIndex -- ;
    		if(liststIndex < 0)
    		liststIndex = musicLists.size() -1;
    		if(liststIndex >= musicLists.size()) 
    			liststIndex = 0;
    		MusicModel  model=musicLists.get(liststIndex);
     		if(model != null &&FileTraversalManager.isSuppirtPlayType(model.getNativeFileUrl())) 
    			isSupport = true;
     		if(isSupport)
    			starPlayService(model);
    		else if (++mSkipCount < musicLists.size())
    			previousNusic();
    		mSkipCount = 0;
    	}  
    }
      
    /**
     * Starts LocalPlayerService with the track's path, title, id and MSG 0. The info extra is the
     * singer, or the MIME type when the singer is an empty string.
     */
    public void starPlayService(MusicModel model) {
			Intent intent = new Intent("DownloadVideoPlayerService");
			intent.putExtra("url", model.getNativeFileUrl());
			intent.putExtra("title", model.getTitle());
			intent.putExtra("id", model.getMid());
			intent.putExtra("MSG", 0);
			String info = model.getMusicMimeType();
			if (!model.getSinger().equals(""))
				info = model.getSinger();
			intent.putExtra("info", info);
			intent.setClass(mContext, LocalPlayerService.class);
			mContext.startService(intent);
    }

}
