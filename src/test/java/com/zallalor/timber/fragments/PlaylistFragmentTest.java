/*
 * Checks the playlists screen opened from MainActivity's menu. It covers the three built-in cards
 * and the seeded "MyDownload" with their song counts, opening a card into PlaylistDetailActivity
 * and playing from it, and the play counts the built-in cards show after a pause and resume. It
 * also checks the card tint's alpha. Card loads go through AsyncTask, whose executor is swapped
 * for a PausedExecutorService, so nothing runs in the background until card() calls runAll.
 */
package com.zallalor.timber.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.videoplayer.R;
import com.zallalor.timber.MusicTestHost;
import com.zallalor.timber.activities.MainActivity;
import com.zallalor.timber.activities.NowPlayingActivity;
import com.zallalor.timber.activities.PlaylistDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {

    // the cards' loads run when the test says, as pool threads may run after several binds
    private final PausedExecutorService mBackground = new PausedExecutorService();

    @Test
    public void playlistCardsOpenTheirSongsAndCountPlays() throws Exception {
        // Must be set before the activity exists, so every card load it starts is queued on
        // mBackground.
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
        MusicTestHost host = new MusicTestHost();
        host.seedMyDownload();
        // The controller is kept so that the activity can be paused and resumed later in the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_playlists));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getView();

        // Cards 0 to 2 are the built-in lists "Last added", "Recently played" and "Top tracks";
        // the user's playlists follow, so MyDownload is at 3.
        View lastAdded = card(cards, 0);
        assertEquals("Last added", text(lastAdded, R.id.name));
        // Last added counts both host songs.
        assertSongCount(" 2 songs", lastAdded);
        assertEquals("Recently played", text(card(cards, 1), R.id.name));
        assertEquals("Top tracks", text(card(cards, 2), R.id.name));
        View myDownload = card(cards, 3);
        assertEquals("MyDownload", text(myDownload, R.id.name));
        assertSongCount(" 2 songs", myDownload);
        // Nothing has been played yet, so Recently played must show 0 songs.
        assertSongCount(" 0 songs", card(cards, 1));

        shadowOf(activity).clearNextStartedActivities();
        // The card's image is the click target that opens the playlist's detail screen.
        myDownload.findViewById(R.id.playlist_image).performClick();
        Intent detailIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        PlaylistDetailActivity detail = Robolectric.buildActivity(PlaylistDetailActivity.class, detailIntent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MyDownload", text(detail.getWindow().getDecorView(), R.id.playlist_name));
        ListView songs = (ListView) detail.findViewById(R.id.playlist_songs);
        assertEquals(2, songs.getAdapter().getCount());
        // The detail adapter's items are song titles. Position 1 is "Second Song" because
        // seedMyDownload added first, then second.
        assertEquals("Second Song", songs.getAdapter().getItem(1));

        // Tapping row 1 must make the service open second.mp3 and start NowPlayingActivity.
        songs.performItemClick(songs.getChildAt(1), 1, 1);
        assertEquals(DataSource.toDataSource(host.second.getAbsolutePath()), host.playing());
        assertEquals(NowPlayingActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Pausing and resuming the activity, then idling, is how the test gets the cards' counts
        // refreshed after one play. Recently played and Top tracks must then each show 1.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSongCount(" 1 songs", card(cards, 1));
        assertSongCount(" 1 songs", card(cards, 2));
    }

    @Test
    public void cardTintIsTheHalfTransparentColour() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_playlists));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getView();
        View tint = card(cards, 0).findViewById(R.id.foreground);
        // 0x80 is an alpha of 128 out of 255, so the tint is half transparent.
        assertEquals(0x80, Color.alpha(((ColorDrawable) tint.getBackground()).getColor()));
    }

    // binds the card, then runs the background loads of the rows bound so far
    private View card(RecyclerView cards, int position) {
        // Scrolling makes the adapter bind the position; idling runs the layout, and each bind
        // queues its loads on mBackground.
        cards.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Runs every load queued so far, including those from cards bound earlier. The second idle
        // then delivers their results to the views on the main thread.
        mBackground.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // findViewHolderForAdapterPosition gives null for a position with no bound holder.
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertSongCount(String expected, View card) {
        assertEquals(expected, text(card, R.id.songcount));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
