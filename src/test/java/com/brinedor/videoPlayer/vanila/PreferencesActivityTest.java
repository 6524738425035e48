/*
 * Tests the settings screen. The first test opens it from MainActivity's menu, toggles the
 * Wi-Fi-only item and the theme list, and reads the stored values back through GlobalData and
 * PreferencesUtility. The second test checks that Back goes from a sub-screen loaded with
 * loadFragment to the root PreferencesFragment and then closes the activity. setUp makes every
 * bindService call for PlaybackService connect to one service instance.
 */
package com.brinedor.videoPlayer.vanila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.brinedor.util.GlobalData;
import com.brinedor.videoPlayer.PlaybackService;
import com.brinedor.videoPlayer.preferences.PreferencesFragment;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.activities.MainActivity;
import com.zallalor.timber.utils.PreferencesUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * Empty and public static, so the fragment framework can create it; it serves only as a screen
     * other than the root.
     */
    public static class SubScreen extends PreferenceFragment {
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.onBind(null));
    }

    // job 5: settings from the main menu store the theme and the Wi-Fi-only switch where they are read
    @Test
    public void settingsFromMainMenuStoreThemeAndWifiOnly() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the activity MainActivity starts during setup, so the next intent taken is the one
        // from the settings menu.
        shadowOf(main).getNextStartedActivity();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferencesFragment fragment = (PreferencesFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fragment_placeholder);

        // The Wi-Fi-only setting starts out false.
        assertFalse(GlobalData.isWifiDownloadOnly(activity));
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Position 1 of the preference list is expected to be the Wi-Fi-only switch, and clicking
        // it flips the stored value to true.
        list.performItemClick(null, 1, 1);
        assertTrue(GlobalData.isWifiDownloadOnly(activity));

        ((ListPreference) fragment.findPreference("theme_preference")).setValue("dark");
        assertEquals("dark", PreferencesUtility.getInstance(activity).getTheme());
    }

    // Back leaves a sub-screen to the root and the root to the caller
    @Test
    public void backGoesFromSubScreenToRootThenCloses() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        activity.loadFragment(new SubScreen());
        // Commits the fragment change now instead of at a later looper pass, so the checks see the
        // sub-screen.
        activity.getFragmentManager().executePendingTransactions();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Back on a sub-screen is handled (true) and swaps the root fragment back in without
        // finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_placeholder)
                instanceof PreferencesFragment);
        assertFalse(activity.isFinishing());

        // Back on the root screen finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
