/*
 * Wraps one lazily created MediaPlayer to stream audio from a URL. play(url, l) resets the player
 * and prepares it asynchronously; onPrepared then clears the preparing flag, notifies the caller
 * and starts playback unless pause() was called meanwhile. While preparing, play() and pause()
 * only change that auto-start flag. stop() releases the player, and the next play(url, l) builds a
 * fresh one.
 */
package com.brinedor.util;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class SimplePlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private static final String TAG = SimplePlayer.class.getSimpleName();
	private MediaPlayer mediaPlayer;
	private OnCompletionListener mOnCompletionListener = null;
	private OnPlayPrepareListener mOnPlayPrepareListener = null;
	private OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	/**
	 * True from a successful prepareAsync until onPrepared runs.
	 */
	private boolean mIsPreparing = false;
	private boolean mIsPlayAfterPrepare = true; //准备完成后播放
	
	public static interface OnCompletionListener{
		public void onCompleted();
	}
	
	public static interface OnPlayPrepareListener{
		public void onPrepared();
	}
	
	public static interface OnBufferingUpdateListener{
		public void onBufferingUpdate(int percent);
	}
	
	public void setOnCompletionListener(OnCompletionListener l){
		mOnCompletionListener = l;
	}
	
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public boolean play(String url, OnPlayPrepareListener l) {
		mIsPlayAfterPrepare = true;
		boolean result = false;
		mOnPlayPrepareListener = l;
		if (mediaPlayer == null) {
			__initMediaPlayer();
		}
		try {
			// reset() returns the player to the idle state so a new data source can be set even
			// mid-playback.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
			// Set only after prepareAsync returns, so a failing URL leaves the flag unchanged and
			// play returns false.
			mIsPreparing = true;
			result = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	private void __initMediaPlayer() {
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Outside preparation, this and pause() call the player directly, so play(url, l) must have
	 * run since the last stop().
	 */
	public void play(){
		if(isPreparing()){
			mIsPlayAfterPrepare = true;
		}else {
			mediaPlayer.start();
		}
	}

	public void pause() {
		if(isPreparing()){
			mIsPlayAfterPrepare = false;
		}else {
			mediaPlayer.pause();
		}
	}

	/**
	 * Releases the player's resources; isPlaying() then needs a new play(url, l) first.
	 */
	public void stop() {
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}
	
	public boolean isPreparing(){
		return mIsPreparing;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mOnBufferingUpdateListener != null) {
			mOnBufferingUpdateListener.onBufferingUpdate(percent);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mIsPreparing = false;
		if(mOnPlayPrepareListener != null){
			mOnPlayPrepareListener.onPrepared();
		}
		
		if(mIsPlayAfterPrepare){
			mp.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(mOnCompletionListener != null){
			mOnCompletionListener.onCompleted();
		}
	}
}
