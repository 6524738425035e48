/*
 * Drives the search screen against a local media service that is started once for the class. Each
 * test types a keyword, taps search, then polls the main looper until the music or torrent list
 * page reaches a given state. Pages are found among the support fragments by class, and the list,
 * empty view and footer are found by id inside a page. The wait helpers sleep briefly between
 * looper drains so work on other threads can post its results; each gives up after 200 rounds and
 * then asserts. The server's failing flag is reset after every test.
 */
package com.brinedor.videoDownloadSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinedor.commonlibrary.view.PullToRefreshView;
import com.brinedor.host.MediaServiceServer;
import com.brinedor.videoDownloadSimple.fragment.BTListFragment;
import com.brinedor.videoDownloadSimple.fragment.BaseListFragment;
import com.brinedor.videoDownloadSimple.fragment.MusicListFragment;
import com.brinedor.videoplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private SearchActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        // Started once for the whole class. The tests rely on its canned results for keywords such
        // as "rain", "summer" and "zzzz".
        MediaServiceServer.start();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Turns failing mode off so a test that switched it on cannot break the next one.
        MediaServiceServer.setFailing(false);
    }

    @Test
    public void searchMp3ListsFirstPageThenNextPageOnFooterPull() throws Exception {
        search("rain");
        ListView list = listOf(MusicListFragment.class);
        // For "rain", the first page holds 10 rows, and the badge on tab 1 shows the same count.
        waitFor(list, 10);
        assertEquals("Rain on the Roof", titleAt(list, 0));
        // Tab 1 is the music tab; in the torrent test, tab 0 shows the torrent count.
        assertEquals("10", tabBadge(1));

        // A footer pull asks for the next page. The list grows from 10 to 12 rows, and the new
        // rows follow the first page at positions 10 and 11.
        pullFooter(MusicListFragment.class);
        waitFor(list, 12);
        assertEquals("Spring RAIN", titleAt(list, 10));
        assertEquals("Rainbow Road", titleAt(list, 11));
    }

    @Test
    public void searchTorrentsOnBtTab() throws Exception {
        search("rain");
        ListView list = listOf(BTListFragment.class);
        waitFor(list, 2);
        assertEquals("Rain Sounds Collection", titleAt(list, 0));
        assertEquals("Rainy Day Jazz Pack", titleAt(list, 1));
        assertEquals("2", tabBadge(0));
        // The manager's shared singleton keeps the torrent total from the last reply.
        assertEquals(2, MusicSearchNetManager.sharedInstance().btTotal);
    }

    @Test
    public void newSearchReplacesListAndPullPastTheEndAddsNothing() throws Exception {
        search("rain");
        ListView list = listOf(MusicListFragment.class);
        waitFor(list, 10);

        // A second search on the same page replaces the list rather than adding to it: the list
        // drops from 10 rows to the single "summer" result instead of growing to 11.
        search("summer");
        waitFor(list, 1);
        assertEquals("Summer Rain", titleAt(list, 0));

        // With every result already shown, the pull ends without adding a row. The test waits on
        // the footer rather than the count because the count never changes.
        pullFooter(MusicListFragment.class);
        waitUntilFooterDone(MusicListFragment.class);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void noResultShowsNotFound() throws Exception {
        search("zzzz");
        waitUntilEmptyViewShown(MusicListFragment.class);
        waitUntilEmptyViewShown(BTListFragment.class);
        assertEquals(activity.getString(R.string.not_found), emptyText(MusicListFragment.class));
        assertEquals(activity.getString(R.string.not_found), emptyText(BTListFragment.class));
    }

    @Test
    public void emptyKeywordReportsFailureAndShowsEmptyView() throws Exception {
        // A keyword of only spaces ends in the not-found view with an empty list, the same outcome
        // as a failed request.
        search("  ");
        waitUntilEmptyViewShown(MusicListFragment.class);
        assertEquals(activity.getString(R.string.not_found), emptyText(MusicListFragment.class));
        assertEquals(0, listOf(MusicListFragment.class).getAdapter().getCount());
    }

    @Test
    public void serverErrorReportsFailureAndShowsEmptyView() throws Exception {
        // In failing mode the server answers with errors. The manager is first called directly to
        // see the failure callback receive the keyword, then the same search goes through the
        // screen.
        MediaServiceServer.setFailing(true);
        final List<String> failed = new ArrayList<String>();
        MusicSearchNetManager.sharedInstance().requestSearchMusicByKeyword("rain", 0,
                new MusicSearchNetManager.requestSearchMusicDataCallback() {
                    @Override
                    public void requestCompleted(ArrayList<MusicModel> musicList, MusicSearchNetManager.SEARCH_SOURCE source) {
                    }

                    @Override
                    public void requestFailed(String keywords, MusicSearchNetManager.SEARCH_SOURCE source) {
                        failed.add(keywords);
                    }
                });
        // Polls for up to 200 rounds, about 5 seconds of sleeps, until the callback fires. If it
        // never does, get(0) throws.
        for (int i = 0; i < 200 && failed.isEmpty(); i++) {
            idle();
        }
        assertEquals("rain", failed.get(0));

        search("rain");
        waitUntilEmptyViewShown(MusicListFragment.class);
        assertEquals(activity.getString(R.string.not_found), emptyText(MusicListFragment.class));
        assertEquals(0, listOf(MusicListFragment.class).getAdapter().getCount());
    }

    @Test
    public void searchOnTheWebOpensTheChosenSiteInTheBrowser() throws Exception {
        // The not-found page offers a search-on-the-web button. Picking the first site in its
        // popup closes the popup and opens the browser with the keyword in the url.
        search("zzzz");
        waitUntilEmptyViewShown(MusicListFragment.class);
        pageOf(MusicListFragment.class).findViewById(R.id.search_more_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView sites = (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        // Clicks the view the adapter builds for row 0, not a laid-out child of the list.
        sites.getAdapter().getView(0, null, sites).performClick();

        assertFalse(popup.isShowing());
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("web_url").contains("zzzz"));
    }

    /**
     * Types the keyword and taps search. Results arrive later, so callers must wait for them.
     */
    private void search(String keyword) {
        ((EditText) activity.findViewById(R.id.search_edit)).setText(keyword);
        activity.findViewById(R.id.search_btn).performClick();
    }

    /**
     * Returns the root view of the first fragment of the given class, and fails the test if the
     * fragment manager holds none.
     */
    private View pageOf(Class<? extends BaseListFragment> type) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private ListView listOf(Class<? extends BaseListFragment> type) {
        return (ListView) pageOf(type).findViewById(R.id.result_listview);
    }

    private String emptyText(Class<? extends BaseListFragment> type) {
        return ((TextView) pageOf(type).findViewById(R.id.nodata_textview)).getText().toString();
    }

    /**
     * The adapter items are MusicModel on both the music and the torrent page.
     */
    private String titleAt(ListView list, int position) {
        return ((MusicModel) list.getAdapter().getItem(position)).getTitle();
    }

    /**
     * Each tab is a group whose second child is the count badge. Index 0 is the torrent tab and
     * index 1 the music tab, as the tests above use them.
     */
    private String tabBadge(int index) {
        ViewGroup tab = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.search_tab_kind)).getChildAt(index);
        return ((TextView) tab.getChildAt(1)).getText().toString();
    }

    /** Scrolls the list to its end and drags it up past the footer, as a finger would. */
    private void pullFooter(Class<? extends BaseListFragment> type) throws InterruptedException {
        ListView list = listOf(type);
        // Idling after the selection lets the list lay out at its end before the drag begins.
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        PullToRefreshView pull = (PullToRefreshView) pageOf(type).findViewById(R.id.pull_to_fresh);
        float x = pull.getWidth() / 2f;
        // The drag starts 10 pixels above the bottom edge, moves up 30 and then 300 pixels in all,
        // and lifts at that point.
        float y = pull.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y - 30, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y - 300, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y - 300, 0));
        // The footer is the pull view's last child; when it is visible, the load of the next page
        // has begun.
        assertTrue("footer refresh started", footerOf(pull).getVisibility() == View.VISIBLE);
    }

    private View footerOf(PullToRefreshView pull) {
        return pull.getChildAt(pull.getChildCount() - 1);
    }

    private void waitUntilFooterDone(Class<? extends BaseListFragment> type) throws InterruptedException {
        View footer = footerOf((PullToRefreshView) pageOf(type).findViewById(R.id.pull_to_fresh));
        // Polls until the footer hides, which marks the end of the load whether or not rows were
        // added.
        for (int i = 0; i < 200 && footer.getVisibility() == View.VISIBLE; i++) {
            idle();
        }
        assertFalse(footer.getVisibility() == View.VISIBLE);
    }

    private void waitFor(ListView list, int count) throws InterruptedException {
        // Polls until the adapter reaches the count, then idles once more so a last posted update
        // can land. The assertion fails if the count was never reached or has moved past it.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
            idle();
        }
        idle();
        assertEquals(count, list.getAdapter().getCount());
    }

    /**
     * Waits until the page shows its no-data view and its loading view is not visible. It then
     * requires loading to be exactly INVISIBLE, not GONE.
     */
    private void waitUntilEmptyViewShown(Class<? extends BaseListFragment> type) throws InterruptedException {
        View page = pageOf(type);
        for (int i = 0; i < 200 && !(page.findViewById(R.id.nodata).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.loading).getVisibility() != View.VISIBLE); i++) {
            idle();
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.nodata).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.loading).getVisibility());
    }

    /**
     * The sleep gives other threads time to post to the main looper; idling then runs everything
     * queued there.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
