/*
 * Launches MainActivity with no media on the device and checks the home screen: six buttons are
 * shown, and both counters end up reading "0 videos". A "dark" theme preference written before
 * launch must give the songs button the dark background drawable.
 */
package com.zallalor.timber.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.brinedor.videoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsHomeButtonsAndCounts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        int[] buttons = {R.id.home_fm_btn_songs, R.id.home_fm_btn_search, R.id.home_fm_btn_downloadedlist,
                R.id.jy_passbox, R.id.home_fm_btn_ad_app_convert, R.id.home_fm_btn_ad_app_video};
        for (int id : buttons) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The count views' ids and the variable names are crossed: videos reads
        // home_fm_count_songs and history reads home_fm_count_videos.
        TextView videos = (TextView) activity.findViewById(R.id.home_fm_count_songs);
        TextView history = (TextView) activity.findViewById(R.id.home_fm_count_videos);
        // The counts are filled from a background load, so the loop sleeps 50 ms and idles the
        // main looper up to 100 times, about 5 seconds, until the history counter has text. The
        // other counter is read once that has happened.
        for (int i = 0; i < 100 && history.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("0 videos", videos.getText().toString());
        assertEquals("0 videos", history.getText().toString());
    }

    @Test
    public void darkThemeGivesHomeButtonsTheDarkDrawables() {
        // commit writes the preference synchronously, so it is in place before the activity is
        // built and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("theme_preference", "dark").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // getCreatedFromResId gives the resource id the button's background drawable was inflated
        // from.
        assertEquals(R.drawable.home_btn_bg_dark,
                shadowOf(activity.findViewById(R.id.home_fm_btn_songs).getBackground()).getCreatedFromResId());
    }
}
