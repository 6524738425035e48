/*
 * Drives the search screen under Robolectric. Before each test it searches "rain" through the
 * activity's edit box and button, waits for the MusicListFragment's ListView to fill, and then
 * taps buttons on its rows. A play tap starts a PlayerService intent; the test takes it with
 * nextPlayerIntent and feeds it to a PlayerService built by Robolectric. That service's
 * MediaPlayer succeeds or fails according to the media info or exception registered on
 * ShadowMediaPlayer for the row's URL. The service's replies reach the rows only after idle has
 * run the main looper, so idle follows each step.
 */
package com.brinedor.videoDownloadSimple.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.host.MediaServiceServer;
import com.brinedor.videoDownloadSimple.MusicModel;
import com.brinedor.videoDownloadSimple.PlayerService;
import com.brinedor.videoDownloadSimple.SearchActivity;
import com.brinedor.videoDownloadSimple.WebActivity;
import com.brinedor.videoplayer.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MusicListFragmentTest {

    /**
     * Expected file URLs are this base plus the file name, so row 0 plays FILES +
     * "rain_on_the_roof.mp3".
     */
    private static final String FILES = "http://api.media-service.example/files/";

    private SearchActivity activity;
    private ListView list;

    /**
     * Static and run once for the class, before any activity is built, so the search in every test
     * has a server to query.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        MediaServiceServer.start();
    }

    @Before
    public void searchRain() throws Exception {
        // setup() runs create, start and resume, so the search views exist before they are found
        // by id.
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.search_edit)).setText("rain");
        activity.findViewById(R.id.search_btn).performClick();
        // Picks the MusicListFragment from the attached fragments; if none is found, list stays
        // null and the wait loop below throws NullPointerException.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MusicListFragment) {
                list = (ListView) f.getView().findViewById(R.id.result_listview);
            }
        }
        // Results arrive asynchronously, so this polls at most 200 times at about 25 ms each
        // (about 5 s) and stops once the adapter holds any item; if it never fills, the tests fail
        // later when row() reads the list.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            idle();
        }
        // One more pass after the adapter has filled, so messages posted during that fill are
        // handled before rows are read.
        idle();
    }

    @Test
    public void previewStreamsTheEntryUrlShowsLoadingThenPlayingAndPauses() throws Exception {
        String url = FILES + "rain_on_the_roof.mp3";
        // MediaInfo(783, 0) gives this URL a duration of 783 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(783, 0));

        row(0).findViewById(R.id.music_item_btn_play).performClick();
        // Each call takes the next started service intent from the application's queue, so every
        // click that starts the service needs exactly one call.
        Intent play = nextPlayerIntent();
        assertEquals(PlayerService.OP_PLAY, play.getIntExtra(PlayerService.EXTRA_OPERATE, -1));
        assertEquals(url, play.getStringExtra(PlayerService.EXTRA_PLAY_URL));
        idle();
        // The loading bar shows as soon as the tap has been handled, before the service has
        // prepared anything.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.music_item_loading_bar).getVisibility());

        // The player prepares only a data source it has media info for: the entry's URL.
        PlayerService service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1).get();
        idle();
        assertTrue(broadcastSent(PlayerService.BROADCAST_PREPARED));
        // Calls the service's buffering listener directly with a null player; 100 percent buffered
        // is what hides the loading bar.
        service.onBufferingUpdate(null, 100);
        idle();
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.music_item_loading_bar).getVisibility());

        // A second tap on the playing row sends OP_PAUSE instead of OP_PLAY.
        row(0).findViewById(R.id.music_item_btn_play).performClick();
        assertEquals(PlayerService.OP_PAUSE, nextPlayerIntent().getIntExtra(PlayerService.EXTRA_OPERATE, -1));
    }

    @Test
    public void failedStreamShowsPlayFailed() throws Exception {
        // With an exception registered, setting this URL as data source throws IOException; row 1
        // is the entry whose file is summer_rain.mp3.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES + "summer_rain.mp3"), new IOException("unreachable"));

        row(1).findViewById(R.id.music_item_btn_play).performClick();
        Robolectric.buildService(PlayerService.class, nextPlayerIntent()).create().startCommand(0, 1);
        idle();

        // The toast text is compared with the string resource, so the check holds in whatever
        // language the resources resolve to.
        assertEquals(activity.getString(R.string.tip_play_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.music_item_loading_bar).getVisibility());
    }

    @Test
    public void replayAfterTheTrackCompletedLoadsItAgain() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + "rain_on_the_roof.mp3"), new ShadowMediaPlayer.MediaInfo(783, 0));
        row(0).findViewById(R.id.music_item_btn_play).performClick();
        PlayerService service = Robolectric.buildService(PlayerService.class, nextPlayerIntent()).create().startCommand(0, 1).get();
        idle();
        // onCompletion is called directly with a null player to mark the track as ended.
        service.onCompletion(null);
        idle();
        // Clearing the sent broadcasts means the check below sees only a prepare broadcast from
        // the second tap, not the one left from the first play.
        shadowOf(activity.getApplication()).clearBroadcastIntents();

        row(0).findViewById(R.id.music_item_btn_play).performClick();
        // The same service instance receives the second intent with start id 2, as a running
        // service would.
        service.onStartCommand(nextPlayerIntent(), 0, 2);
        idle();
        assertTrue(broadcastSent(PlayerService.BROADCAST_PREPARED));
    }

    @Test
    public void retryAfterAFailedStreamLoadsItAgain() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES + "summer_rain.mp3"), new IOException("unreachable"));
        row(1).findViewById(R.id.music_item_btn_play).performClick();
        PlayerService service = Robolectric.buildService(PlayerService.class, nextPlayerIntent()).create().startCommand(0, 1).get();
        idle();

        row(1).findViewById(R.id.music_item_btn_play).performClick();
        service.onStartCommand(nextPlayerIntent(), 0, 2);
        idle();
        // Two toasts, one per failed attempt, prove the retry tried to load the file again instead
        // of ignoring the tap.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.music_item_loading_bar).getVisibility());
    }

    @Test
    public void downloadStartsOnceAndSecondTapSaysAlreadyDownloading() throws Exception {
        // "After the Rain" needs its file address from musics/parse_url first.
        assertEquals("After the Rain", ((MusicModel) list.getAdapter().getItem(2)).getTitle());
        // No idle follows the tap, so the download count label is updated while the click is
        // handled.
        row(2).findViewById(R.id.music_item_btn_download).performClick();
        TextView count = (TextView) activity.findViewById(R.id.search_download_count);
        assertEquals(activity.getString(R.string.search_download_count, 1), count.getText().toString());

        // A second tap on the same entry only shows a toast; the count stays at 1.
        row(2).findViewById(R.id.music_item_btn_download).performClick();
        assertEquals(activity.getString(R.string.tip_already_download), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.search_download_count, 1), count.getText().toString());
    }

    @Test
    public void sourceLinkOpensWebActivity() throws Exception {
        // The source link starts WebActivity directly, and the page address goes in the "web_url"
        // extra.
        row(0).findViewById(R.id.music_item_source).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://musicpleer.co/#m01", web.getStringExtra("web_url"));
    }

    private View row(int position) {
        // getChildAt indexes visible children only, so the adapter position is shifted by the
        // first visible position; a row scrolled off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private Intent nextPlayerIntent() {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // Fails unless the started service is PlayerService; if no service was started, the next
        // line throws NullPointerException.
        assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private boolean broadcastSent(String action) {
        // Scans every broadcast the application has sent since the test began or since the last
        // clearBroadcastIntents.
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static void idle() throws InterruptedException {
        // The sleep gives background threads time to post their results, and idle then runs
        // everything queued on the main looper.
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
