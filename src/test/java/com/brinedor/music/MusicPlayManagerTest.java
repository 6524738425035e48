/*
 * Robolectric tests of the MusicPlayManager singleton, with LocalPlayerService created so it can
 * react to broadcasts. One test fills the play list with non-audio entries and checks that a
 * "vd_next" broadcast starts no service. The other gives every media source a 5000 ms duration and
 * plays a local file with start 0 and end 1. It then checks that playback is running after 500 ms
 * and has stopped after a further 1000 ms.
 */
package com.brinedor.music;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brinedor.videoDownloadSimple.LocalPlayerService;
import com.brinedor.videoDownloadSimple.MusicModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** The player singleton as LocalPlayerService drives it. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayManagerTest {

    private Application app;
    private MusicPlayManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resets both static fields so that the singleton and its list index start fresh in each
        // test.
        ReflectionHelpers.setStaticField(MusicPlayManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MusicPlayManager.class, "liststIndex", -1);
        manager = MusicPlayManager.getInstance(app);
        // The service is created once per test before any broadcast is sent.
        Robolectric.buildService(LocalPlayerService.class).create();
    }

    @Test
    public void nextWithNoPlayableEntryStartsNothing() {
        MusicModel video = new MusicModel();
        // Both list entries are the same .mp4 path, so the list holds nothing the next action may
        // play.
        video.setNativeFileUrl("/sdcard/Music/clip.mp4");
        manager.setMusicLists(Arrays.asList(video, video));
        app.sendBroadcast(new Intent("vd_next"));
        shadowOf(Looper.getMainLooper()).idle();
        // A null result means the broadcast led to no startService call on the application.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void trimmedPlaybackStopsAtTheEndPoint() throws Exception {
        // Every data source reports a 5000 ms duration with no preparation delay, so the shadow
        // player prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        File song = new File(app.getFilesDir(), "song.mp3");
        // An empty file is enough, since the duration comes from the media info provider and not
        // from the file.
        new FileOutputStream(song).close();
        manager.playBackgroundMusic(song.getPath(), MusicPlayManager.MUSICTYPE.LOCAL, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(manager.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(manager.isPlaying());
    }
}
