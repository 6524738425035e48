/*
 * Exercises the in-app browser through several paths: a search-engine start, the history and home
 * buttons, the media check that fills a popup from the parsed page rules, downloads caught from
 * the web view, and the full-screen ad shown on return. Before each test, setUp starts the local
 * media and page servers, grants storage permissions, and clears the DownloadManager, DBHelper and
 * DownloadUtil singletons and the parse rule list. Pages are requested by path through PageServer.
 * Helpers poll the main looper until the rules load or a popup appears.
 */
package com.brinedor.videoDownloadSimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinedor.commonlibrary.util.DownloadUtil;
import com.brinedor.host.MediaServiceServer;
import com.brinedor.videoplayer.R;
import com.brinedor.webhtmlparse.PageServer;
import com.brinedor.webhtmlparse.WebParseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Base of the media service file urls used as download targets.
     */
    private static final String FILES = "http://api.media-service.example/files/";
    /**
     * A magnet link that the web view client is expected to intercept rather than load.
     */
    private static final String MAGNET = "magnet:?xt=urn:btih:9f3a6c1e2b7d4a5f8e0c1d2b3a4f5e6d7c8b9a01";

    private Application app;

    @Before
    public void setUp() throws Exception {
        MediaServiceServer.start();
        PageServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Singletons as a fresh process finds them.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadUtil.class, "instance", null);
        // Clearing the rule list means waitForRules only passes once rules are fetched within the
        // current test.
        WebParseManager.setRuleList(null);
    }

    @Test
    public void searchEngineStartOpensTheInputAndLoadsWhatItReturns() {
        WebActivity web = start(new Intent(app, WebActivity.class).putExtra("isDirectToSearchEngine", true));
        // A search-engine start asks the input screen for a result instead of loading a page.
        ShadowActivity.IntentForResult asked = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(SearchInputActivity.class.getName(), asked.intent.getComponent().getClassName());

        // Builds the input screen from the intent the browser sent. Its result is then handed back
        // through receiveResult, as the system would do.
        SearchInputActivity input = Robolectric.buildActivity(SearchInputActivity.class, asked.intent).setup().get();
        ((EditText) input.findViewById(R.id.search_input_edit)).setText("rain sounds");
        input.findViewById(R.id.search_input_btn).performClick();
        assertTrue(input.isFinishing());
        shadowOf(web).receiveResult(asked.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());

        // The query gets " dailymotion" appended, the same mapping the input screen test checks.
        // The browser both loads it and shows it in the address box.
        String search = "http://www.google.com/#q=rain sounds dailymotion";
        assertEquals(search, shadowOf(webView(web)).getLastLoadedUrl());
        assertEquals(search, ((EditText) web.findViewById(R.id.web_address_edit)).getText().toString());
    }

    @Test
    public void footerButtonsActOnTheWebView() {
        WebActivity web = start(page("www.free-sounds.example/rain.html"));
        ShadowWebView view = shadowOf(webView(web));
        // Two history entries are pushed by hand. Going back from about.html lands on rain.html,
        // the first entry, so back becomes disabled and next enabled.
        view.pushEntryToHistory(PageServer.url("www.free-sounds.example/rain.html"));
        view.pushEntryToHistory(PageServer.url("www.free-sounds.example/about.html"));

        web.findViewById(R.id.web_btn_history_back).performClick();
        assertEquals(PageServer.url("www.free-sounds.example/rain.html"), webView(web).getUrl());
        assertFalse(web.findViewById(R.id.web_btn_history_back).isEnabled());
        assertTrue(web.findViewById(R.id.web_btn_history_next).isEnabled());

        web.findViewById(R.id.web_btn_history_next).performClick();
        assertEquals(PageServer.url("www.free-sounds.example/about.html"), webView(web).getUrl());

        web.findViewById(R.id.web_btn_home).performClick();
        // Home loads the fixed home page and also puts it in the address box.
        assertEquals(WebActivity.HOME_WEB_PAGE, view.getLastLoadedUrl());
        assertEquals(WebActivity.HOME_WEB_PAGE, ((EditText) web.findViewById(R.id.web_address_edit)).getText().toString());
    }

    @Test
    public void checkListsThePageMediaInThePopup() throws Exception {
        WebActivity web = start(page("www.dailymotion.com/video/x7rain.html"));
        // Waits for the parse rules, which arrive asynchronously after setUp cleared them. The
        // check relies on them to find media.
        waitForRules();

        web.findViewById(R.id.web_btn_check_url).performClick();
        // The wait mask shows while the check runs and is gone once the popup lists its results.
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_check_wait_mask).getVisibility());
        ListView list = waitForPopupList();

        assertEquals(2, list.getAdapter().getCount());
        // The page yields two qualities of the same video, lowest first, each with its quality as
        // a title prefix.
        assertEquals("(380p) Rain on the Roof.mp4", rowTitle(list, 0));
        assertEquals("(720p) Rain on the Roof.mp4", rowTitle(list, 1));
        assertEquals(View.GONE, web.findViewById(R.id.web_check_wait_mask).getVisibility());
    }

    @Test
    public void checkOnAPageWithoutMediaSaysNothingFound() throws Exception {
        WebActivity web = start(page("www.free-sounds.example/about.html"));
        waitForRules();

        web.findViewById(R.id.web_btn_check_url).performClick();
        // Polls until the mask hides. No popup is created, and a toast reports that nothing was
        // found.
        for (int i = 0; i < 200 && web.findViewById(R.id.web_check_wait_mask).getVisibility() == View.VISIBLE; i++) {
            idle();
        }

        assertEquals(web.getString(R.string.tip_check_url_nothing), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    /**
     * A YouTube page is refused at once with a warning, with no wait and the mask left gone.
     */
    @Test
    public void checkRefusesYouTube() {
        WebActivity web = start(page("www.youtube.com/watch.html"));

        web.findViewById(R.id.web_btn_check_url).performClick();

        assertEquals(web.getString(R.string.download_youtube_url_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, web.findViewById(R.id.web_check_wait_mask).getVisibility());
    }

    @Test
    public void tapInThePopupStartsTheDownloadAndTheBadgeCountsIt() throws Exception {
        WebActivity web = start(page("www.4shared.com/folder/rain.html"));
        waitForRules();
        web.findViewById(R.id.web_btn_check_url).performClick();
        ListView list = waitForPopupList();
        View row = list.getAdapter().getView(0, null, list);

        row.performClick();

        // Tapping a row dismisses the popup and adds the first found file to the downloading list.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        MusicModel started = DownloadManager.getInstance(app).getDownloadingList().get(0);
        assertEquals(FILES + "rain_song.mp3", started.getDownloadUrl());
        TextView badge = (TextView) web.findViewById(R.id.search_tip_download_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge over the download button counts the downloads in progress.
        assertEquals("1", badge.getText().toString());

        // Tapping the same row again only shows a toast that it is already downloading, and the
        // list still holds one entry.
        row.performClick();
        assertEquals(web.getString(R.string.tip_already_download), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DownloadManager.getInstance(app).getDownloadingList().size());
    }

    @Test
    public void caughtMediaDownloadTorrentAndMagnetLinkEachOpenThePopupWithOneItem() {
        WebActivity web = start(page("www.free-sounds.example/rain.html"));
        WebView webView = webView(web);
        ShadowWebView view = shadowOf(webView);

        // Each caught download opens a popup holding a single item. The helper dismisses it so the
        // next check reads the next popup. The size of 3584 bytes shows as 3.5KB, since 3584/1024
        // = 3.5.
        view.getDownloadListener().onDownloadStart(FILES + "rain_song.mp3", "Mozilla/5.0", null, "audio/mpeg", 3584);
        MusicModel song = onlyItemOfShownPopup();
        assertEquals("rain_song.mp3", song.getTitle());
        assertEquals("mp3", song.getMusicExtension());
        assertEquals("3.5KB", song.getSize());

        view.getDownloadListener().onDownloadStart(FILES + "rain_sounds_collection.torrent", "Mozilla/5.0",
                "attachment; filename=\"rain_sounds_collection.torrent\"", "application/x-bittorrent", 2048);
        MusicModel torrent = onlyItemOfShownPopup();
        assertTrue(torrent.isBTDownload());
        assertEquals("rain_sounds_collection.torrent", torrent.getTitle());

        // Returning true means the web view does not load the magnet url itself; instead it is
        // offered as a BT download.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(webView, MAGNET));
        MusicModel magnet = onlyItemOfShownPopup();
        assertTrue(magnet.isBTDownload());
        assertEquals(MAGNET, magnet.getDownloadUrl());
    }

    @Test
    public void percentSignThatIsNoEscapeStillOffersTheLinkAndTheFile() {
        // "50%" is not a valid percent escape, yet the magnet offer still takes the page address,
        // unchanged, as its title.
        String address = PageServer.url("www.free-sounds.example/rain.html") + "?off=50%";
        WebActivity web = start(new Intent(app, WebActivity.class).putExtra(WebActivity.EXTRA_WEB_URL, address));
        ShadowWebView view = shadowOf(webView(web));

        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(webView(web), MAGNET));
        assertEquals(address, onlyItemOfShownPopup().getTitle());
        // A file name with a bare percent sign also still opens the popup, with its mime type
        // intact.
        view.getDownloadListener().onDownloadStart(FILES + "rain_100%.mp3", "Mozilla/5.0", null, "audio/mpeg", 3584);
        assertEquals("audio/mpeg", onlyItemOfShownPopup().getMusicMimeType());
    }

    @Test
    public void closedBrowserNoLongerFollowsDownloads() throws Exception {
        // The controller is kept so the activity can be taken through pause, stop and destroy.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, page("www.free-sounds.example/rain.html")).setup();
        TextView badge = (TextView) controller.get().findViewById(R.id.search_tip_download_count);
        controller.pause().stop().destroy();

        // A download started after destroy still succeeds, but the destroyed screen's badge stays
        // invisible, so it no longer receives download updates.
        assertTrue(DownloadManager.getInstance(app).downloadMusic(DownloadManagerTest.entry("m01", "Rain on the Roof", "rain_on_the_roof.mp3", false), app));
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void caughtApkDownloadIsRefused() {
        WebActivity web = start(page("www.free-sounds.example/rain.html"));

        shadowOf(webView(web)).getDownloadListener().onDownloadStart("http://api.media-service.example/files/player.apk",
                "Mozilla/5.0", null, "application/vnd.android.package-archive", 4096);

        // An apk is refused with a toast, and no popup is created.
        assertEquals(web.getString(R.string.tip_apk_not_download), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    // Instrumented, WebActivity's System.currentTimeMillis follows the looper's clock.
    @Config(instrumentedPackages = "com.brinedor.videoDownloadSimple")
    public void returningAfterHalfAMinuteOpensTheFullScreenAd() {
        // After stop, the looper clock moves 31 seconds, which puts the return past the
        // half-minute limit. The ad start must appear within the 3 seconds idled after resume.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, page("www.free-sounds.example/rain.html")).setup();
        WebActivity web = controller.get();
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Drops the activities started before the return, so the next one read is the ad.
        shadowOf(web).clearNextStartedActivities();

        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent ad = shadowOf(web).getNextStartedActivity();
        assertEquals(LaunchFullAdActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("WebActivity", ad.getStringExtra(LaunchFullAdActivity.EXTRA_FULL_AD_FROM_SOURCE));
        // Showing the ad clears the flag.
        assertFalse(web.needShowAd);
    }

    /**
     * Builds and fully sets up the browser with the given intent.
     */
    private WebActivity start(Intent intent) {
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /**
     * Makes an intent that opens the browser on a PageServer page, given by path.
     */
    private Intent page(String path) {
        return new Intent(app, WebActivity.class).putExtra(WebActivity.EXTRA_WEB_URL, PageServer.url(path));
    }

    private static WebView webView(WebActivity web) {
        return (WebView) web.findViewById(R.id.web_view);
    }

    /**
     * Polls until WebParseManager holds a rule list, and fails after 200 rounds.
     */
    private static void waitForRules() throws InterruptedException {
        for (int i = 0; i < 200 && WebParseManager.getRuleList() == null; i++) {
            idle();
        }
        assertNotNull(WebParseManager.getRuleList());
    }

    /**
     * Polls until a popup exists, requires it to be showing, and returns the list that is the
     * first child of its content.
     */
    private ListView waitForPopupList() throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(app).getLatestPopupWindow() == null; i++) {
            idle();
        }
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }

    /**
     * Requires the latest popup to show exactly one item. It dismisses the popup and returns that
     * item.
     */
    private MusicModel onlyItemOfShownPopup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        popup.dismiss();
        return (MusicModel) list.getAdapter().getItem(0);
    }

    /**
     * Builds the row view from the adapter and reads its title text.
     */
    private static String rowTitle(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.to_download_textview_title)).getText().toString();
    }

    /**
     * Sleeping first gives background threads time to post their results before the main looper is
     * drained.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
