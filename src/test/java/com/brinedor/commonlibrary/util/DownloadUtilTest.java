/*
 * Robolectric tests drive the DownloadUtil singleton against a local media-service stub server.
 * Each listener callback is recorded as a string in events, and the tests poll the main looper
 * until the expected entry appears. One test pauses a download partway and checks that the file
 * stops growing. It then resumes the download, checks that the last request asked for the rest
 * with a Range header, and checks that the result matches the stub file byte for byte. The other
 * test checks that a missing remote file ends in a failed status and leaves no file behind.
 */
package com.brinedor.commonlibrary.util;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_PAUSED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.brinedor.host.MediaServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {

    private static final String FILES = "http://api.media-service.example/files/";

    private final List<String> events = new ArrayList<>();
    private DownloadUtil util;

    @Before
    public void setUp() throws Exception {
        MediaServiceServer.start();
        // Clearing the static instance before getInstance gives each test a fresh singleton, so
        // listeners and download state from an earlier test do not carry over.
        ReflectionHelpers.setStaticField(DownloadUtil.class, "instance", null);
        util = DownloadUtil.getInstance();
        util.addDownloadStateLisrener(new DownloadUtil.DownloadStateLisrener() {
            @Override
            public void onPaused(long id) {
                events.add("paused " + id);
            }

            @Override
            public void onResumed(long id) {
                events.add("resumed " + id);
            }

            @Override
            public void onCompleted(long id) {
                events.add("completed " + id);
            }

            @Override
            public void onFailed(long id) {
                events.add("failed " + id);
            }

            // Progress ticks are ignored; the tests assert only on state changes.
            @Override
            public void onProgressUpdate(long id, int done, int total, float kbps) {
            }
        });
    }

    @After
    public void tearDown() {
        // Resetting the chunk delay keeps a slowed server from affecting the next test.
        MediaServiceServer.setChunkDelay(0);
    }

    @Test
    public void resumeAsksForTheRestWithRangeAndCompletesTheFile() throws Exception {
        // A 50 ms delay per chunk slows the transfer enough to pause it before it finishes.
        MediaServiceServer.setChunkDelay(50);
        long id = util.download("Long Rain", "", FILES + "long_rain.mp3", Environment.DIRECTORY_MUSIC, "long_rain.mp3");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "long_rain.mp3");
        // Waits until at least three 8192-byte chunks (24576 bytes) are on disk, giving up after
        // 200 rounds of idle.
        for (int i = 0; i < 200 && file.length() < 3 * 8192; i++) {
            idle();
        }

        assertTrue(util.pauseDownload(id));
        idle();
        assertTrue(events.contains("paused " + id));
        assertEquals(STATUS_PAUSED, util.queryDownloadStatus(id));
        // Two reads 300 ms apart must match, which shows that no writing goes on after the pause.
        Thread.sleep(300);
        long kept = file.length();
        Thread.sleep(300);
        assertEquals(kept, file.length());

        assertTrue(util.resumeDownload(id));
        for (int i = 0; i < 400 && !events.contains("completed " + id); i++) {
            idle();
        }
        assertTrue(events.contains("completed " + id));
        List<Map<String, String>> requests = MediaServiceServer.received("/files/long_rain.mp3");
        // The last request must ask for bytes from the kept length onward: if 24576 bytes were
        // kept, the header is "bytes=24576-".
        assertEquals("bytes=" + kept + "-", requests.get(requests.size() - 1).get("range"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/long_rain.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingFileFails() throws Exception {
        long id = util.download("Gone", "", FILES + "no_such_song.mp3", Environment.DIRECTORY_MUSIC, "gone.mp3");
        for (int i = 0; i < 200 && !events.contains("failed " + id); i++) {
            idle();
        }
        assertTrue(events.contains("failed " + id));
        assertEquals(STATUS_FAILED, util.queryDownloadStatus(id));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "gone.mp3").exists());
    }

    /**
     * Sleeps so background threads can progress, then advances the main looper 100 ms so that
     * posted callbacks run.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
