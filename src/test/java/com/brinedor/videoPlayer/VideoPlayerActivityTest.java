/*
 * Runs the video player end to end under Robolectric. setUp writes a small file to the Movies
 * folder of external storage, registers a 5000 ms MediaInfo for its URI, and records every
 * MediaPlayer created. It also binds all bindService calls for PlaybackService to one service
 * instance and registers MediaStoreProvider under the authority "media". Tests reach the player
 * either through tapFirstVideoInAllVideos, which captures the intent the videos list starts, or
 * through start, which uses VideoPlayerActivity.start. player() always inspects the newest
 * MediaPlayer, and idleFor moves the main looper's clock forward to drive the time label and the
 * end of playback.
 */
package com.brinedor.videoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinedor.host.MediaStoreProvider;
import com.brinedor.videoPlayer.browser.FilePickerActivity;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.activities.MainActivity;
import com.zallalor.timber.fragments.MainFragment;
import com.zallalor.timber.fragments.Videos.VideosFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private Application mApp;
    private File mVideo;
    /**
     * Filled by the create listener in creation order; the last element is the player made most
     * recently.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
        mVideo = new File(dir, "clip.mp4");
        // The bytes only make the file exist; the player's duration and state come from the
        // MediaInfo registered next.
        write(mVideo, "video");
        // The key is built from the application context and the file URI, the same form the
        // player's data source must have for the assertion in the first test to pass; the duration
        // is 5000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.fromFile(mVideo)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mPlayers.add(player);
            }
        });
        // Any bindService call for this component now connects to this instance's binder, so every
        // activity in the test talks to the same service.
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, PlaybackService.class), service.onBind(null));
        // Registering the provider under "media", the MediaStore authority, lets MediaStore
        // queries from the app resolve to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    // job 1: a tap in "all videos" plays the file through the service's MediaPlayer
    @Test
    public void tapInAllVideosPlaysThroughService() throws Exception {
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class,
                tapFirstVideoInAllVideos()).setup().get();
        idle();

        assertEquals(DataSource.toDataSource(mApp, Uri.fromFile(mVideo)), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals("clip.mp4", activity.getSupportActionBar().getTitle());
        // The seek bar's maximum is the duration in milliseconds, and 5000 ms is shown as "00:05".
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.player_seekbar)).getMax());
        assertEquals("00:05", text(activity, R.id.player_length));
        // After 1500 ms of playback the label reads "00:01", so the shown time drops the part of a
        // second that is left over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:01", text(activity, R.id.player_time));

        Button playPause = (Button) activity.findViewById(R.id.player_play_pause);
        playPause.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        // Pausing switches the button text to "Play".
        assertEquals("Play", playPause.getText().toString());
    }

    // job 2: leaving stores the position, and the next tap starts there
    @Test
    public void leavingStoresPositionAndNextTapResumes() throws Exception {
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(
                VideoPlayerActivity.class, tapFirstVideoInAllVideos()).setup();
        idle();
        SeekBar seekBar = (SeekBar) controller.get().findViewById(R.id.player_seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a user drag to 2000 ms
        // would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        // Pausing, stopping and destroying the activity stores the position, which the next tap on
        // the list then reads.
        controller.pause().stop().destroy();

        Intent intent = tapFirstVideoInAllVideos();
        // The list puts the stored position into the player intent as EXTRA_POSITION.
        assertEquals(2000, intent.getLongExtra(VideoPlayerActivity.EXTRA_POSITION, 0));
        Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // The new player is seeked to the stored 2000 ms when it starts.
        assertEquals(2000, player().getCurrentPositionRaw());
    }

    // the position rule: a video played to its end is stored as "0"
    @Test
    public void playedToEndStoresZero() throws Exception {
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(
                VideoPlayerActivity.class, tapFirstVideoInAllVideos()).setup();
        idle();
        // Six seconds is longer than the 5000 ms clip, so playback completes and the activity
        // finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The default is -1, so a missing extra fails here instead of passing as 0.
        assertEquals(0, tapFirstVideoInAllVideos().getLongExtra(VideoPlayerActivity.EXTRA_POSITION, -1));
    }

    // job 3: the jump dialog from the player's menu seeks the service
    @Test
    public void jumpToTimeFromMenuSeeks() throws Exception {
        VideoPlayerActivity activity = start("clip");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.player_menu_jump));
        idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("jump_to_time");
        ViewGroup root = (ViewGroup) dialog.getView();
        // The dialog's child 1 holds three fields and child 2 is the confirm button; 0, 0 and 1
        // are expected to seek to 1000 ms, so the fields are read as hours, minutes and seconds.
        ViewGroup fields = (ViewGroup) root.getChildAt(1);
        ((EditText) fields.getChildAt(0)).setText("0");
        ((EditText) fields.getChildAt(1)).setText("0");
        ((EditText) fields.getChildAt(2)).setText("1");
        root.getChildAt(2).performClick();
        idle();
        // The last argument allows 100 ms of slack around the 1000 ms target.
        assertEquals(1000, mPlayers.get(mPlayers.size() - 1).getCurrentPosition(), 100);
    }

    // job 4: the picker lists folders and .srt files only; the picked one goes to the player
    @Test
    public void subtitlePickerListsSrtAndAddsPickedFile() throws Exception {
        File srt = new File(mVideo.getParentFile(), "clip.srt");
        write(srt, "1\n00:00:00,000 --> 00:00:04,000\nHello\n");
        write(new File(mVideo.getParentFile(), "notes.txt"), "notes");
        // A .srt file, a .txt file and a folder sit beside the video; only the folder and the .srt
        // file may appear in the picker.
        new File(mVideo.getParentFile(), "extras").mkdirs();
        VideoPlayerActivity activity = start("clip");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.player_menu_subtitles));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request.intent)
                .setup().get();
        idle();
        RecyclerView list = findRecyclerView(picker.getWindow().getDecorView());
        // Without measure and layout the RecyclerView creates no child views, so getChildCount
        // would be 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<String>();
        View srtRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Child 1 of each row is the TextView holding the name.
            String name = ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString();
            names.add(name);
            if (name.equals("clip.srt"))
                srtRow = row;
        }
        // Folders come before files, and notes.txt and clip.mp4 are left out.
        assertEquals("[extras, clip.srt]", names.toString());

        srtRow.performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Uri.fromFile(srt), result.getData());
        // Hands the picker's result code and intent to the player activity as the result of its
        // request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), result);
        idle();
        MediaPlayer.TrackInfo[] tracks = mPlayers.get(mPlayers.size() - 1).getTrackInfo();
        // The picked subtitle file is added as the last track, of type timed text.
        assertEquals(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, tracks[tracks.length - 1].getTrackType());
    }

    // job 6: start with a title, as the downloads list does, plays like a tap in a list
    @Test
    public void startWithTitlePlays() throws Exception {
        VideoPlayerActivity activity = start("Downloaded clip");
        assertEquals("Downloaded clip", activity.getSupportActionBar().getTitle());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    private VideoPlayerActivity start(String title) {
        // The intent comes from the public start method and is taken from the application's queue,
        // so the activity gets exactly the extras that method sets.
        VideoPlayerActivity.start(mApp, Uri.fromFile(mVideo), title);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private Intent tapFirstVideoInAllVideos() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts an activity during setup; taking it here leaves the player intent as
        // the next one on the last line.
        shadowOf(main).getNextStartedActivity();
        main.jumpToPage(MainActivity.JumpPageType.jpt_songs);
        idle();
        MainFragment pages = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        VideosFragment videos = null;
        for (Fragment fragment : pages.getChildFragmentManager().getFragments()) {
            if (fragment instanceof VideosFragment)
                videos = (VideosFragment) fragment;
        }
        RecyclerView list = findRecyclerView(videos.getView());
        // The list fills after an asynchronous MediaStore query, so this polls at most 100 times
        // with 50 ms sleeps (about 5 s).
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        // Item 0 is clip.mp4, the only video written to storage.
        videos.itemClicked(0);
        return shadowOf(main).getNextStartedActivity();
    }

    private ShadowMediaPlayer player() {
        return shadowOf(mPlayers.get(mPlayers.size() - 1));
    }

    /**
     * Depth-first search of the view tree that returns the first RecyclerView found, or null when
     * there is none.
     */
    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView)
            return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecyclerView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static String text(VideoPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Overwrites the file with the text encoded as UTF-8.
     */
    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
