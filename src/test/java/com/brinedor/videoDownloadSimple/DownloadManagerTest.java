/*
 * Robolectric tests of the download singleton, run against a local media-service stub. Each test
 * resets the singletons and empties the Music folder through newProcess, then registers a listener
 * that turns every callback into a string in events. It starts downloads and polls until the
 * expected string turns up. The polling helpers alternate a short real sleep with advancing the
 * main looper, so that both download threads and posted callbacks get time to run. Finished files
 * are compared byte for byte with the stub's source files under stubs/data/files.
 * DownloadStateActivityTest imports the static helpers declared here.
 */
package com.brinedor.videoDownloadSimple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.commonlibrary.util.DownloadUtil;
import com.brinedor.host.MediaServiceServer;
import com.brinedor.host.MediaStoreProvider;
import com.brinedor.music.DownloadMusicListFormat;
import com.brinedor.music.LocalMusicListFormat;
import com.brinedor.util.GlobalData;
import com.brinedor.videoDownloadSimple.MusicModel.MusicDownloadStatus;
import com.brinedor.videoplayer.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Base URL the stub serves files under. entry builds each model's url and download fields from
     * it, and the redirect test expects the resolved download URL to start with it.
     */
    static final String FILES = "http://api.media-service.example/files/";

    private Context context;
    private DownloadManager manager;
    /**
     * Filled by the listener that listen attaches, and searched by waitFor. Tests clear it before
     * waiting a second time for a string that is already in it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Must run before getInstance, so that the manager is built over the emptied database and
        // folder and not over an instance left by an earlier test.
        newProcess();
        manager = DownloadManager.getInstance(context);
        listen(manager, events);
    }

    @After
    public void tearDown() {
        // The chunk delay is static on the stub, so a slowdown left by one test would otherwise
        // carry into the next one.
        MediaServiceServer.setChunkDelay(0);
    }

    @Test
    public void startSavesTheRowTellsListenersAndFetchesTheFile() throws Exception {
        MusicModel direct = entry("m01", "Rain on the Roof", "rain_on_the_roof.mp3", false);
        assertTrue(manager.downloadMusic(direct, context));
        assertTrue(events.contains("start Rain on the Roof"));
        // The row is stored with DOWNLOADING as soon as downloadMusic returns, before any bytes
        // arrive.
        assertEquals(MusicDownloadStatus.DOWNLOADING, savedStatus(direct));
        // The local name is the title, an underscore, the id and the extension, inside the Music
        // cache folder: "Rain on the Roof" + "_" + "m01" + ".mp3".
        assertEquals(DownloadManager.MUSIC_CACHE_DIR + "/Rain on the Roof_m01.mp3", direct.getNativeFileUrl());

        // A need_redirect entry offers its page; the media service's parse_url gives the file.
        MusicModel redirect = entry("m03", "After the Rain", "after_the_rain.mp3", true);
        assertTrue(manager.downloadMusic(redirect, context));
        // The start of the redirect entry is waited for rather than checked at once, because its
        // file URL has to be looked up first.
        waitFor(events, "start After the Rain");
        assertEquals(FILES + "after_the_rain.mp3", redirect.getDownloadUrl());

        waitFor(events, "finish Rain on the Roof");
        waitFor(events, "finish After the Rain");
        // The files are only compared after both finish events, so each is complete on disk.
        assertSameBytes("rain_on_the_roof.mp3", direct);
        assertSameBytes("after_the_rain.mp3", redirect);
    }

    @Test
    public void refusesOffWifiDuplicatesAndYoutubeAndWaitsForTorrents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network stands in for the active connection, so the wifi-only setting
        // makes the next call refuse with a toast.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        MusicModel song = entry("m01", "Rain on the Roof", "rain_on_the_roof.mp3", false);

        GlobalData.setWifiDownloadOnly(context, true);
        assertFalse(manager.downloadMusic(song, activity));
        assertEquals(activity.getString(R.string.tip_not_wifi), ShadowToast.getTextOfLatestToast());
        GlobalData.setWifiDownloadOnly(context, false);

        // The stub is slowed so the first download is still running when the same id and title are
        // offered again.
        MediaServiceServer.setChunkDelay(100);
        assertTrue(manager.downloadMusic(song, activity));
        // A new model built from the same data counts as a duplicate of the running one.
        assertFalse(manager.downloadMusic(entry("m01", "Rain on the Roof", "rain_on_the_roof.mp3", false), activity));
        assertEquals(activity.getString(R.string.tip_already_download), ShadowToast.getTextOfLatestToast());

        MusicModel youtube = entry("y1", "Clip", "clip.mp4", false);
        youtube.setDownloadUrl("https://www.youtube.com/watch?v=abc");
        assertFalse(manager.downloadMusic(youtube, activity));
        assertEquals(activity.getString(R.string.download_youtube_url_warning), ShadowToast.getTextOfLatestToast());

        MusicModel torrent = entry("t01", "Rain Sounds Collection", "rain_sounds_collection.torrent", false);
        torrent.setMusicMimeType("bt");
        // A "bt" entry returns true but shows a waiting ProgressDialog. Cancelling that dialog
        // reports a failure and takes the entry out of the downloading list.
        assertTrue(manager.downloadMusic(torrent, activity));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        wait.cancel();
        idle();
        assertTrue(events.contains("fail Rain Sounds Collection"));
        assertFalse(manager.getDownloadingList().contains(torrent));

        // The stub is sped up again so the first song can finish before the test ends.
        MediaServiceServer.setChunkDelay(0);
        waitFor(events, "finish Rain on the Roof");
    }

    @Test
    public void secondDownloadOfTheSameNameGetsANumberedFile() throws Exception {
        MusicModel first = entry("x1", "Twice", "rain_song.mp3", false);
        manager.downloadMusic(first, context);
        waitFor(events, "finish Twice");
        // "finish Twice" is already in events, so without clearing it the next waitFor would
        // return at once.
        events.clear();

        MusicModel second = entry("x1", "Twice", "city_lights.mp3", false);
        manager.downloadMusic(second, context);
        waitFor(events, "finish Twice");

        // The same id and title give the same base name, so the second file gets "(2)" before the
        // extension while the first file stays intact.
        assertEquals(DownloadManager.MUSIC_CACHE_DIR + "/Twice_x1(2).mp3", second.getNativeFileUrl());
        assertSameBytes("rain_song.mp3", first);
        assertSameBytes("city_lights.mp3", second);
    }

    @Test
    public void restartBringsBackUnfinishedAndFinishedRows() throws Exception {
        MusicModel done = entry("m01", "Rain on the Roof", "rain_on_the_roof.mp3", false);
        manager.downloadMusic(done, context);
        waitFor(events, "finish Rain on the Roof");

        // The stub is slowed so the pause lands partway through the file.
        MediaServiceServer.setChunkDelay(50);
        MusicModel unfinished = entry("x2", "Long Rain", "long_rain.mp3", false);
        manager.downloadMusic(unfinished, context);
        File partial = new File(unfinished.getNativeFileUrl());
        // Waits for at least 3 * 8192 = 24576 bytes on disk.
        waitForLength(partial, 3 * 8192);
        assertTrue(manager.pauseDownload(unfinished));
        // Gives the writer time to stop before the partial length is taken.
        Thread.sleep(300);
        long kept = partial.length();

        // The process ends; the next one builds its managers over the same database and settings.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadUtil.class, "instance", null);
        // The activity is built before getInstance, so the lists it shows come from whatever it
        // loads when it starts up.
        DownloadStateActivity screen = Robolectric.buildActivity(DownloadStateActivity.class).setup().get();
        manager = DownloadManager.getInstance(context);
        events.clear();
        listen(manager, events);

        assertEquals(1, manager.getDownloadingList().size());
        MusicModel restored = manager.getDownloadingList().get(0);
        assertEquals("Long Rain", restored.getTitle());
        assertEquals(MusicDownloadStatus.SUSPEND, restored.getStatus());
        assertEquals(1, manager.getDownloadedList().size());
        assertEquals("Rain on the Roof", manager.getDownloadedList().get(0).getTitle());
        // The finished row from before the restart still makes the same song count as already
        // downloaded.
        assertFalse(manager.isMusicNeedDownload(entry("m01", "Rain on the Roof", "rain_on_the_roof.mp3", false)));
        assertEquals("Paused", text(row(listOf(screen, DownloadMusicListFormat.class, R.id.download_listview), 0), R.id.music_item_desc));
        assertEquals("Rain on the Roof_m01.mp3", text(row(listOf(screen, LocalMusicListFormat.class,
                R.id.download_state_listview_complete), 0), R.id.complete_title));

        MediaServiceServer.setChunkDelay(0);
        assertTrue(manager.resumeDownload(restored));
        waitFor(events, "finish Long Rain");
        List<Map<String, String>> requests = MediaServiceServer.received("/files/long_rain.mp3");
        // The resumed request asks for the rest of the file from the kept length on; if kept were
        // 24576, the header would be "bytes=24576-".
        assertEquals("bytes=" + kept + "-", requests.get(requests.size() - 1).get("range"));
        assertSameBytes("long_rain.mp3", restored);
    }

    @Test
    public void finishedTorrentFolderListsEachOfItsFiles() throws Exception {
        File folder = new File(context.getCacheDir(), "Rain Sounds Collection");
        folder.mkdirs();
        Files.copy(new File("stubs/data/files/rain_song.mp3").toPath(), new File(folder, "rain_song.mp3").toPath());
        MusicModel torrent = entry("t01", "Rain Sounds Collection", "rain_sounds_collection.torrent", false);
        torrent.setMusicMimeType("bt");
        torrent.setNativeFileUrl(folder.getPath());

        manager.downloadFinished(torrent);
        for (int i = 0; i < 100 && manager.getDownloadedList().isEmpty(); i++) {
            idle();
        }
        assertEquals("rain_song.mp3", manager.getDownloadedList().get(0).getTitle());
    }

    /** Singletons as a fresh process finds them; storage where DownloadManager fixed it. */
    static void newProcess() throws Exception {
        MediaServiceServer.start();
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadUtil.class, "instance", null);
        // DownloadManager reads the Music folder once, when its class loads; Robolectric makes
        // new folders for every test.
        File music = new File(DownloadManager.MUSIC_CACHE_DIR);
        // Both external-storage roots point at the Music folder's parent, so MUSIC_CACHE_DIR falls
        // inside the storage this test run uses.
        ShadowEnvironment.setExternalStoragePublicDirectory(music.getParentFile().toPath());
        ShadowEnvironment.setExternalStorageDirectory(music.getParentFile().toPath());
        music.mkdirs();
        // Clears the files an earlier test left in the Music folder, because the path itself does
        // not change between tests.
        for (File file : music.listFiles()) {
            file.delete();
        }
        // Registers the stub provider under the "media" authority, so MediaStore queries and
        // inserts go to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** A search result as MusicModel.initWithDict reads it from the media service. */
    static MusicModel entry(String id, String title, String file, boolean redirect) throws Exception {
        JSONObject dict = new JSONObject().put("id", id).put("title", title).put("singer", "Mara Lind")
                .put("type", "mp3").put("extension", "mp3").put("url", FILES + file)
                .put("download", redirect ? "http://musicpleer.co/#" + id : FILES + file)
                .put("need_redirect", redirect);
        return MusicModel.initWithDict(dict);
    }

    /** Records "start|pause|finish|fail|progress TITLE". */
    static void listen(DownloadManager manager, final List<String> events) {
        manager.addDownloadManagerListener(new MusicDownloadListener() {
            @Override
            public void downloadStart(MusicModel info) {
                events.add("start " + info.getTitle());
            }

            @Override
            public void downloadPause(MusicModel info) {
                events.add("pause " + info.getTitle());
            }

            @Override
            public void downloadFinished(MusicModel info) {
                events.add("finish " + info.getTitle());
            }

            @Override
            public void downloadProgress(MusicModel info, float progress, int bytesWritten, int totalSize, float kbps) {
                events.add("progress " + info.getTitle());
            }

            @Override
            public void downloadFailed(MusicModel info, String error) {
                events.add("fail " + info.getTitle());
            }
        });
    }

    /**
     * Polls for up to 400 rounds of idle. Each round sleeps at least 25 ms of real time, so a wait
     * lasts about 10 seconds before the assertion fails and prints the events it did see.
     */
    static void waitFor(List<String> events, String event) throws InterruptedException {
        for (int i = 0; i < 400 && !events.contains(event); i++) {
            idle();
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    /**
     * Uses the same bounded polling as waitFor, but on the file's size: it waits until the file
     * reaches at least the given length.
     */
    static void waitForLength(File file, long length) throws InterruptedException {
        for (int i = 0; i < 400 && file.length() < length; i++) {
            idle();
        }
        assertTrue(file.length() >= length);
    }

    /**
     * Compares the whole served file with the whole local file, so a truncated, padded or mixed-up
     * download fails.
     */
    static void assertSameBytes(String served, MusicModel music) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/" + served).toPath()),
                Files.readAllBytes(new File(music.getNativeFileUrl()).toPath()));
    }

    /**
     * Looks for the model among the unfinished rows and then among the cached rows, matching with
     * MusicModel.equals. It returns null when neither list holds it, which is how a removed row is
     * detected.
     */
    static MusicModel.MusicDownloadStatus savedStatus(MusicModel music) {
        for (MusicModel row : DBHelper.getInstance(null).getNotCompleteList()) {
            if (row.equals(music)) {
                return row.getStatus();
            }
        }
        for (MusicModel row : DBHelper.getInstance(null).getDBCacheList()) {
            if (row.equals(music)) {
                return row.getStatus();
            }
        }
        return null;
    }

    /**
     * Returns the given list view from the first fragment of the given class in the support
     * fragment manager, and fails the test when no such fragment exists.
     */
    static ListView listOf(android.support.v4.app.FragmentActivity activity, Class<?> fragment, int listId) {
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) {
                return (ListView) f.getView().findViewById(listId);
            }
        }
        throw new AssertionError("no " + fragment.getSimpleName());
    }

    /** The row as the list shows it after laying out its current data. */
    static View row(ListView list, int position) {
        idle0();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The real sleep lets download threads move forward. idleFor then advances the main looper's
     * clock by 100 ms and runs the tasks that fall due.
     */
    static void idle() throws InterruptedException {
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Runs only the tasks that are already due, without moving the clock forward.
     */
    private static void idle0() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
