/*
 * Checks that starting a second track on SimplePlayer stops the first. Track a lasts 1000 ms and b
 * lasts 5000 ms, so after two seconds a would have fired the completion listener if it were still
 * playing, while b is still running.
 */
package com.brinedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SimplePlayerTest {

    @Test
    public void switchingTracksStopsTheFirst() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://x/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://x/b.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A one-element array lets the anonymous listener increment a counter that the test can
        // read.
        final int[] completed = {0};
        SimplePlayer player = new SimplePlayer();
        player.setOnCompletionListener(new SimplePlayer.OnCompletionListener() {
            public void onCompleted() {
                completed[0]++;
            }
        });

        player.play("http://x/a.mp3", null);
        // Idling lets the first track finish preparing before the switch.
        shadowOf(Looper.getMainLooper()).idle();
        player.play("http://x/b.mp3", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Zero completions means that neither the stopped first track nor the running second one
        // fired the listener.
        assertEquals(0, completed[0]);
        assertTrue(player.isPlaying());
    }
}
