/*
 * Settings screen that hosts a PreferencesFragment under a toolbar with an up arrow. It binds to
 * PlaybackService between onStart and onStop. While the service is bound, restartMediaPlayer and
 * detectHeadset pass calls through to it; while it is unbound, they do nothing. Fragments are
 * tagged with the back-stack depth at the moment they are committed, and getFragmentAt looks them
 * up by that tag. Up and Back either finish the activity or put a fresh PreferencesFragment in
 * place, depending on the current fragment and whether the support fragment manager can pop.
 */
package com.brinedor.videoPlayer.vanila;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.StyleRes;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer;
import com.brinedor.videoPlayer.PlaybackService;
import com.brinedor.videoPlayer.preferences.PreferencesFragment;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.activities.BaseThemedActivity;
import com.zallalor.timber.utils.PreferencesUtility;

public class PreferencesActivity extends BaseThemedActivity implements PlaybackService.Client.Callback,ATEActivityThemeCustomizer {

	public static final String TAG = "VLC/PreferencesActivity";
	public static final String VIDEO_PAUSED = "VideoPaused";
	public static final String VIDEO_LAST = "VideoLastPlayed";
	public static final String VIDEO_RESUME_TIME = "VideoResumeTime";
	public static final String VIDEO_SPEED = "VideoSpeed";
	public static final String VIDEO_SUBTITLE_FILES = "VideoSubtitleFiles";

	public static final String NAME = "VlcSharedPreferences";
	public static final String AUTO_RESCAN = "auto_rescan";
	public static final String VIDEO_RESTORE = "video_restore";

	public static final String VIDEO_BACKGROUND = "video_background";

	/**
	 * RESULT_FIRST_USER is 1, so RESCAN is 2 and RESTART is 3, both clear of RESULT_OK and
	 * RESULT_CANCELED.
	 */
	public static final int RESULT_RESTART = RESULT_FIRST_USER + 2;
	public static final int RESULT_RESCAN = RESULT_FIRST_USER + 1;
	/**
	 * This client reports back through onConnected and onDisconnected, which set and clear
	 * mService.
	 */
	private PlaybackService.Client mClient = new PlaybackService.Client(this, this);
	private PlaybackService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		final PreferencesUtility preferences = PreferencesUtility
				.getInstance(this);

		// setTheme must run before super.onCreate and setContentView so the inflated views get the
		// style. Theme values other than "dark" and "black" keep the manifest theme.
		if (preferences.getTheme().equals("dark")) {
			setTheme(R.style.AppThemeNormalDark);
		} else if (preferences.getTheme().equals("black")) {
			setTheme(R.style.AppThemeNormalBlack);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.preferences_activity);

		Toolbar toolbar = findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.settings);

		PreferenceFragment fragment = new PreferencesFragment();

		// The back stack is empty at this point and commit is asynchronous, so the first
		// fragment's tag is "0".
		getFragmentManager().beginTransaction().addToBackStack(null)
				.replace(R.id.fragment_placeholder, fragment, Integer.toString(getFragmentCount()))
				.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mClient.disconnect();
	}

	@StyleRes
	@Override
	public int getActivityTheme() {
		// Reads its own "dark_theme" flag from the default shared preferences, separate from the
		// PreferencesUtility theme used in onCreate.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false) ? R.style.AppThemeDark : R.style.AppThemeLight;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == android.R.id.home) {
			final PreferenceFragment currentFragment = (PreferenceFragment) getFragmentManager().findFragmentById(R.id.fragment_placeholder);
			// If the support manager's back stack has nothing to pop, the activity closes.
			// Otherwise a new PreferencesFragment replaces the current one, and the event still
			// falls through to super.
			if (currentFragment instanceof PreferencesFragment &&
					!getSupportFragmentManager().popBackStackImmediate()) {
				finish();
				return true;
			}
			PreferenceFragment fragment = new PreferencesFragment();
			getFragmentManager().beginTransaction().addToBackStack(null)
					.replace(R.id.fragment_placeholder, fragment, Integer.toString(getFragmentCount()))
					.commit();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final PreferenceFragment currentFragment = (PreferenceFragment) getFragmentManager().findFragmentById(R.id.fragment_placeholder);
			// Unlike Up, a replacement here consumes the key by returning true. After finish, the
			// key goes on to super.onKeyDown.
			if (currentFragment instanceof PreferencesFragment &&
					!getSupportFragmentManager().popBackStackImmediate()) {
				finish();
			} else {
				PreferenceFragment fragment = new PreferencesFragment();
				getFragmentManager().beginTransaction().addToBackStack(null)
						.replace(R.id.fragment_placeholder, fragment, Integer.toString(getFragmentCount()))
						.commit();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConnected(PlaybackService service) {
		mService = service;
	}

	@Override
	public void onDisconnected() {
		mService = null;
	}

	/**
	 * Calls made before onConnected or after onDisconnected are dropped, because mService is null
	 * then.
	 */
	public void restartMediaPlayer() {
		if (mService != null)
			mService.restartMediaPlayer();
	}

	public void detectHeadset(boolean enable) {
		if (mService != null)
			mService.detectHeadset(enable);
	}
	protected int getFragmentCount() {
		return getFragmentManager().getBackStackEntryCount();
	}

	/**
	 * No addToBackStack here, so the depth stays the same and the new fragment gets the same tag
	 * as the one it replaces.
	 */
	public void loadFragment(PreferenceFragment fragment) {
		getFragmentManager().beginTransaction()
				.replace(R.id.fragment_placeholder, fragment, Integer.toString(getFragmentCount()))
				.commit();
	}
	private Fragment getFragmentAt(int index) {
		// Returns null whenever the back stack is empty, even if a fragment tagged with this index
		// exists.
		if (getFragmentCount() > 0)
			return getFragmentManager().findFragmentByTag(Integer.toString(index));
		return null;
	}
}
