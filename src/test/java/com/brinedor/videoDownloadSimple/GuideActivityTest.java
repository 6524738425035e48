/*
 * Checks the first-run guide screen under Robolectric by building the guide activity, walking the
 * pages its view pager holds and checking the image, tip text and start button on each. It then
 * checks the two ways of leaving the last page, a button tap and a drag past its end, and that
 * each starts the browser activity. Each test builds its own activity, so the tests share no
 * state.
 */
package com.brinedor.videoDownloadSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.util.GlobalData;
import com.brinedor.videoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void showsThreeStepsWithImagesAndTheLastStartsTheBrowser() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Once the guide has been set up, the first-use flag read through GlobalData already reads
        // false.
        assertFalse(GlobalData.isAppFirstUse(guide));

        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_view_pager);
        // A ViewPager keeps as children only the pages near the current one. A limit of 2 around
        // page 0 keeps all three, so the loop below sees every page.
        pager.setOffscreenPageLimit(2);
        // Idling lets the pager lay out and attach the pages before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getAdapter().getCount());
        // The tips go into a set so the check below ignores child order, which need not match page
        // order.
        Set<String> tips = new HashSet<String>();
        View startButton = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            assertNotNull(((ImageView) page.findViewById(R.id.guide_cell_image)).getDrawable());
            String tip = ((TextView) page.findViewById(R.id.guide_cell_text)).getText().toString();
            tips.add(tip);
            View button = page.findViewById(R.id.guide_cell_btn_start);
            // A visible start button must sit on the page with the third tip. The last visible
            // button found is kept for the click.
            if (button.getVisibility() == View.VISIBLE) {
                assertEquals(guide.getString(R.string.guide_tip_step3), tip);
                startButton = button;
            }
        }
        assertEquals(new HashSet<String>(Arrays.asList(guide.getString(R.string.guide_tip_step1),
                guide.getString(R.string.guide_tip_step2), guide.getString(R.string.guide_tip_step3))), tips);

        // If no page showed its button, startButton is still null and this line throws.
        startButton.performClick();

        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // Starting the browser also finishes the guide.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void draggingPastTheLastStepOpensTheBrowserOnce() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_view_pager);
        // Jumps to the last page without animation, so the drag begins there.
        pager.setCurrentItem(2, false);
        // All events share one timestamp; only the x coordinate changes.
        long t = SystemClock.uptimeMillis();
        // The touch goes down at x=300 and then moves to 250, 200, 150, 100 and 50. That is a
        // leftward swipe of 250 pixels that pushes past the last page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int x = 250; x > 0; x -= 50) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 200, 0));
        }

        assertEquals(WebActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // A second poll returns null, which shows the browser was started only once even though
        // several move events went past the end.
        assertNull(shadowOf(guide).getNextStartedActivity());
    }
}
