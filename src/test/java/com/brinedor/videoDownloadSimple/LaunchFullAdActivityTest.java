/*
 * Checks the full-screen ad screen opened from the browser. Before each test, an ad is loaded into
 * GlobalData and the activity is built with the source extra. The tests then check the shown texts
 * and the two ways of leaving. The controller is kept so a test can drive lifecycle steps after
 * setup.
 */
package com.brinedor.videoDownloadSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brinedor.ads.FotoNativeInfo;
import com.brinedor.util.GlobalData;
import com.brinedor.videoplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchFullAdActivityTest {

    /**
     * Held so a test can pause the activity itself.
     */
    private ActivityController<LaunchFullAdActivity> controller;
    private LaunchFullAdActivity ad;

    @Before
    public void openAdFromTheBrowser() {
        // Loaded before the activity is built, so setup finds an ad to show. The texts checked
        // below are the house ad constants.
        GlobalData.instance().loadFullActivityAd();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchFullAdActivity.class)
                .putExtra(LaunchFullAdActivity.EXTRA_FULL_AD_FROM_SOURCE, "WebActivity");
        controller = Robolectric.buildActivity(LaunchFullAdActivity.class, intent).setup();
        ad = controller.get();
    }

    @Test
    public void showsTheLoadedAdAndCloseLeaves() {
        assertEquals(FotoNativeInfo.HOUSE_TITLE, text(R.id.title_text));
        assertEquals(FotoNativeInfo.HOUSE_DETAIL, text(R.id.content_text));
        assertEquals(FotoNativeInfo.HOUSE_ACTION, text(R.id.action_text));

        ad.findViewById(R.id.btn_cancel).performClick();

        assertTrue(ad.isFinishing());
        // Closing only finishes the screen; no other activity is started.
        assertNull(shadowOf(ad).getNextStartedActivity());
    }

    @Test
    public void aClickOnTheAdLeavesWhenTheScreenPauses() {
        // A click on the ad body does not finish the screen, even after the queued work runs. The
        // finish comes only with the pause that follows.
        ad.findViewById(R.id.parent_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isFinishing());

        controller.pause();

        assertTrue(ad.isFinishing());
    }

    /**
     * Returns the shown text of the TextView with the given id in the ad screen.
     */
    private String text(int id) {
        return ((TextView) ad.findViewById(id)).getText().toString();
    }
}
