/*
 * One Robolectric test covers the favourite pages round trip. A page served by the local
 * PageServer is saved from WebActivity, listed in FavoriteWebSiteActivity, opened again by a tap,
 * and removed through the row's swipe menu. Clearing the DBHelper singleton in setUp makes the
 * favourites storage load as a fresh process would find it.
 */
package com.brinedor.videoDownloadSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.util.GlobalData;
import com.brinedor.videoplayer.R;
import com.brinedor.webhtmlparse.PageServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FavoriteWebSiteActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        PageServer.start();
        app = RuntimeEnvironment.getApplication();
        // The favourites database as a fresh process finds it.
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
    }

    @Test
    public void savedPageIsListedOpensOnTapAndGoesOnSwipeDelete() {
        String url = PageServer.url("www.free-sounds.example/rain.html");
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra(WebActivity.EXTRA_WEB_URL, url)).setup().get();
        // The first click saves the page. A second click on the same URL only reports that it is
        // already a favourite.
        web.findViewById(R.id.web_btn_favorite).performClick();
        assertEquals(web.getString(R.string.tip_add_favorite_success), ShadowToast.getTextOfLatestToast());
        web.findViewById(R.id.web_btn_favorite).performClick();
        assertEquals(web.getString(R.string.tip_already_favorite), ShadowToast.getTextOfLatestToast());

        FavoriteWebSiteActivity favorites = Robolectric.buildActivity(FavoriteWebSiteActivity.class).setup().get();
        ListView list = (ListView) favorites.findViewById(R.id.favorite_listview);
        // Runs the pending main-looper tasks so the list has laid out its rows before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertEquals(url, ((TextView) row.findViewById(R.id.favorite_textview_address)).getText().toString());

        // The first child is the row content. Tapping it reopens WebActivity with the saved URL.
        row.getChildAt(0).performClick();
        Intent opened = shadowOf(favorites).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(url, opened.getStringExtra(WebActivity.EXTRA_WEB_URL));

        swipeLeft(list, row);
        View menu = row.getChildAt(row.getChildCount() - 1);
        assertTrue(menu.getWidth() > 0);
        // A full swipe scrolls the row by exactly the width of its hidden menu, whose first child
        // is delete.
        assertEquals(menu.getWidth(), row.getScrollX());
        ((ViewGroup) menu).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getCount());
        // Deleting removes the page from the stored favourites as well as from the list.
        assertTrue(GlobalData.getFavoriteWebSites(app).isEmpty());
    }

    /** A finger drags the row two thirds of the list's width to the left. */
    private static void swipeLeft(ListView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() / 15f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - list.getWidth() * 2 / 3f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
