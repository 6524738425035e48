/*
 * UI tests of the download screen's two lists, built on the helpers and stub from
 * DownloadManagerTest. setUp only resets the singletons and storage. Each test calls open itself,
 * so rows it saved to the database beforehand are present when the activity first loads. Tests
 * drive rows through real clicks and swipe-menu views, then check the model, the stored status,
 * the files on disk, the MediaStore and playlist rows, and the activities that get started.
 * tearDown removes any downloads still listed, so their threads do not keep writing into the next
 * test.
 */
package com.brinedor.videoDownloadSimple;

import static com.brinedor.videoDownloadSimple.DownloadManagerTest.assertSameBytes;
import static com.brinedor.videoDownloadSimple.DownloadManagerTest.entry;
import static com.brinedor.videoDownloadSimple.DownloadManagerTest.idle;
import static com.brinedor.videoDownloadSimple.DownloadManagerTest.listOf;
import static com.brinedor.videoDownloadSimple.DownloadManagerTest.listen;
import static com.brinedor.videoDownloadSimple.DownloadManagerTest.row;
import static com.brinedor.videoDownloadSimple.DownloadManagerTest.savedStatus;
import static com.brinedor.videoDownloadSimple.DownloadManagerTest.text;
import static com.brinedor.videoDownloadSimple.DownloadManagerTest.waitFor;
import static com.brinedor.videoDownloadSimple.DownloadManagerTest.waitForLength;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.brinedor.music.DownloadMusicListFormat;
import com.brinedor.music.LocalMusicListFormat;
import com.brinedor.util.CustomStyleDialog;
import com.brinedor.videoDownloadSimple.MusicModel.MusicDownloadStatus;
import com.brinedor.videoPlayer.VideoPlayerActivity;
import com.brinedor.host.MediaServiceServer;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.MusicPlayer;
import com.zallalor.timber.activities.NowPlayingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadStateActivityTest {

    private DownloadStateActivity activity;
    private DownloadManager manager;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        DownloadManagerTest.newProcess();
    }

    @After
    public void tearDown() {
        MediaServiceServer.setChunkDelay(0);
        if (manager != null) {
            // Iterates over a copy, because removeDownload takes entries out of the list that is
            // being walked.
            for (MusicModel music : new ArrayList<>(manager.getDownloadingList())) {
                manager.removeDownload(music);
            }
        }
    }

    /**
     * The activity is created first, so getInstance returns the manager it uses, and the event
     * listener is attached to that manager.
     */
    private void open() {
        activity = Robolectric.buildActivity(DownloadStateActivity.class).setup().get();
        manager = DownloadManager.getInstance(activity);
        listen(manager, events);
    }

    private ListView downloading() {
        return listOf(activity, DownloadMusicListFormat.class, R.id.download_listview);
    }

    private ListView finished() {
        return listOf(activity, LocalMusicListFormat.class, R.id.download_state_listview_complete);
    }

    @Test
    public void progressShowsPercentMegabytesAndSpeed() throws Exception {
        open();
        MediaServiceServer.setChunkDelay(80);
        MusicModel song = entry("x1", "Long Rain", "long_rain.mp3", false);
        manager.downloadMusic(song, activity);
        // Before any bytes arrive, the row shows the connecting text rather than numbers.
        assertEquals("Connectting...", text(row(downloading(), 0), R.id.music_item_desc));

        waitFor(events, "progress Long Rain");
        String desc = text(row(downloading(), 0), R.id.music_item_desc);
        // The expected form is downloaded megabytes with one decimal over the 0.2 MB total, two
        // spaces, then the speed with one decimal, for example "0.1/0.2 MB  (12.5KB/s)".
        assertTrue(desc, desc.matches("\\d+\\.\\d/0\\.2 MB  \\(\\d+\\.\\dKB/s\\)"));
        // The list's adapter wraps the DownloadingAdapter, which has to be unwrapped to read the
        // stored progress.
        DownloadingAdapter adapter = (DownloadingAdapter) ((WrapperListAdapter) downloading().getAdapter()).getWrappedAdapter();
        int percent = adapter.getMusicDownloadProgress(song).percent;
        assertTrue(percent > 0 && percent < 100);

        // Removes the delay so the download finishes within the test.
        MediaServiceServer.setChunkDelay(0);
        waitFor(events, "finish Long Rain");
    }

    @Test
    public void pauseStopsTheBytesAndResumeFinishesTheWholeFile() throws Exception {
        open();
        MediaServiceServer.setChunkDelay(100);
        MusicModel song = entry("x1", "Long Rain", "long_rain.mp3", false);
        manager.downloadMusic(song, activity);
        File file = new File(song.getNativeFileUrl());
        waitForLength(file, 3 * 8192);

        // The row's control button toggles the download. After one click, the status is SUSPEND
        // both in memory and in the database.
        row(downloading(), 0).findViewById(R.id.download_ctrl).performClick();
        assertEquals(MusicDownloadStatus.SUSPEND, song.getStatus());
        assertEquals(MusicDownloadStatus.SUSPEND, savedStatus(song));
        // The first sleep lets a write already under way finish. The second one checks that the
        // file then stops growing.
        Thread.sleep(300);
        long kept = file.length();
        Thread.sleep(400);
        assertEquals(kept, file.length());
        assertTrue(kept < 204800);

        // The same button resumes the download, and the file then completes to the full served
        // bytes.
        row(downloading(), 0).findViewById(R.id.download_ctrl).performClick();
        assertEquals(MusicDownloadStatus.DOWNLOADING, song.getStatus());
        waitFor(events, "finish Long Rain");
        assertSameBytes("long_rain.mp3", song);
    }

    @Test
    public void removeByRowMenuOrSwipeStopsTheDownloadAndDeletesFileAndRow() throws Exception {
        open();
        MediaServiceServer.setChunkDelay(200);
        MusicModel first = entry("x1", "Long Rain", "long_rain.mp3", false);
        MusicModel second = entry("x2", "Long Rain Again", "long_rain.mp3", false);
        // The query suffix gives the second entry its own download URL while the stub still serves
        // the same file.
        second.setDownloadUrl(second.getDownloadUrl() + "?again");
        manager.downloadMusic(first, activity);
        manager.downloadMusic(second, activity);
        File firstFile = new File(first.getNativeFileUrl());
        File secondFile = new File(second.getNativeFileUrl());
        waitForLength(firstFile, 8192);
        waitForLength(secondFile, 8192);

        // Row tap (on the row's own view, inside the list's swipe wrapper): "Remove" in its menu.
        ((ViewGroup) row(downloading(), 0)).getChildAt(0).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        // Swipe: the revealed "delete" item of the other row.
        ViewGroup swipeRow = (ViewGroup) row(downloading(), 0);
        ((ViewGroup) swipeRow.getChildAt(1)).getChildAt(0).performClick();

        assertEquals(0, manager.getDownloadingList().size());
        assertEquals(0, downloading().getAdapter().getCount());
        // Lets the download threads stop before the files are checked.
        Thread.sleep(300);
        assertFalse(firstFile.exists());
        assertFalse(secondFile.exists());
        // Both database rows are gone as well as the files.
        assertNull(savedStatus(first));
        assertNull(savedStatus(second));
    }

    @Test
    public void finishedDownloadMovesToFinishedTabAndMyDownload() throws Exception {
        open();
        MusicModel song = entry("x1", "Long Rain", "long_rain.mp3", false);
        manager.downloadMusic(song, activity);
        waitFor(events, "finish Long Rain");

        assertEquals(MusicDownloadStatus.SUCCESS, savedStatus(song));
        assertEquals(0, downloading().getAdapter().getCount());
        assertEquals("Long Rain_x1.mp3", text(row(finished(), 0), R.id.complete_title));
        // Asks for a playlist under the download playlist's name. The loop waits because the song
        // is added to it asynchronously.
        long playlist = MusicPlayer.createPlaylist(activity, "MyDownload");
        for (int i = 0; i < 200 && playlistMembers(playlist).isEmpty(); i++) {
            idle();
        }
        // The model's mid, parsed as a number, is the song's MediaStore audio id, and the
        // MediaStore row points at the downloaded file.
        assertEquals(Long.parseLong(song.getMid()), (long) playlistMembers(playlist).get(0));
        assertEquals(song.getNativeFileUrl(), mediaStorePath(Long.parseLong(song.getMid())));
    }

    @Test
    public void tapPlaysAudioThroughTheMusicPlayerAndOffersPlayersForVideo() throws Exception {
        File clip = new File(DownloadManager.MUSIC_CACHE_DIR, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[1024]);
        }
        MusicModel video = entry("v1", "clip.mp4", "clip.mp4", false);
        video.setNativeFileUrl(clip.getPath());
        video.setStatus(MusicDownloadStatus.SUCCESS);
        // The video row is saved before open, so the finished list loads it together with the song
        // downloaded afterwards.
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).saveDownloadMusic(video);
        open();
        MusicModel song = entry("m01", "Rain on the Roof", "rain_on_the_roof.mp3", false);
        manager.downloadMusic(song, activity);
        waitFor(events, "finish Rain on the Roof");
        long playlist = MusicPlayer.createPlaylist(activity, "MyDownload");
        for (int i = 0; i < 200 && playlistMembers(playlist).isEmpty(); i++) {
            idle();
        }

        ListView list = finished();
        assertEquals("clip.mp4", text(row(list, 0), R.id.complete_title));
        // Tapping the audio row starts NowPlayingActivity, and the song is put in the download
        // playlist.
        row(list, 1).findViewById(R.id.music_item).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Long.parseLong(song.getMid()), (long) playlistMembers(playlist).get(0));

        // Tapping the video row shows a dialog instead. Its open-way choice starts
        // VideoPlayerActivity with the file's path as the intent data.
        row(list, 0).findViewById(R.id.music_item).performClick();
        Dialog open = ShadowDialog.getLatestDialog();
        assertTrue(open.isShowing());
        open.findViewById(R.id.choose_open_way).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(clip.getPath(), player.getData().getPath());
    }

    @Test
    public void reusedRowShowsItsOwnItemsImage() throws Exception {
        MusicModel plain = entry("c1", "Plain", "rain_song.mp3", false);
        // The query suffix gives the cover entry a different URL from the plain one while the stub
        // serves the same file.
        MusicModel cover = entry("c2", "Cover", "rain_song.mp3?cover", false);
        cover.setIconUrl(DownloadManagerTest.FILES + "cover_mp3.png");
        for (MusicModel music : new MusicModel[]{plain, cover}) {
            music.setStatus(MusicDownloadStatus.SUCCESS);
            DBHelper.getInstance(RuntimeEnvironment.getApplication()).saveDownloadMusic(music);
        }
        open();
        CompleteAdapter adapter = (CompleteAdapter) finished().getAdapter();

        // The row is first made for the cover entry at position 1, then reused for the plain entry
        // at position 0.
        View row = adapter.getView(1, null, finished());
        adapter.getView(0, row, finished());
        // A fresh view of position 1 loads the cover. After that, the reused row must still show
        // the default music icon, so the cover that arrived late did not land on it.
        waitForCover(adapter.getView(1, null, finished()));
        idle();
        assertEquals(R.drawable.icon_music, shadowOf(image(row).getDrawable()).getCreatedFromResId());
        // Reusing the row for position 1 now shows the cover, whose drawable was not created from
        // a resource.
        waitForCover(adapter.getView(1, row, finished()));
        adapter.getView(1, row, finished());
        assertEquals(-1, shadowOf(image(row).getDrawable()).getCreatedFromResId());
    }

    private static ImageView image(View row) {
        return (ImageView) row.findViewById(R.id.complete_imageview);
    }

    /**
     * Robolectric reports -1 for a drawable not created from a resource id, so the loop waits up
     * to 200 rounds for the cover to replace the default icon.
     */
    private static void waitForCover(View row) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(image(row).getDrawable()).getCreatedFromResId() != -1; i++) {
            idle();
        }
    }

    @Test
    public void editRenamesShowsInfoAndPathAndDeletes() throws Exception {
        open();
        MusicModel song = entry("m01", "Rain on the Roof", "rain_on_the_roof.mp3", false);
        manager.downloadMusic(song, activity);
        waitFor(events, "finish Rain on the Roof");
        File original = new File(song.getNativeFileUrl());

        editMenu(R.id.m_name);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = (EditText) rename.findViewById(R.id.new_mp3_name);
        // The rename field starts with the file name without its extension.
        assertEquals("Rain on the Roof_m01", name.getText().toString());
        name.setText("Roof Rain");
        rename.findViewById(R.id.btn_ok).performClick();
        // The new name keeps the .mp3 extension, the old file is gone, and the database row points
        // at the new path.
        File renamed = new File(DownloadManager.MUSIC_CACHE_DIR, "Roof Rain.mp3");
        assertTrue(renamed.exists());
        assertFalse(original.exists());
        assertEquals(renamed.getPath(), DBHelper.getInstance(activity).getDBCacheList().get(0).getNativeFileUrl());
        assertEquals("Roof Rain.mp3", text(row(finished(), 0), R.id.complete_title));

        editMenu(R.id.m_showinfo);
        Dialog info = ShadowDialog.getLatestDialog();
        // The info dialog shows the current path and the stored singer. OK closes it before the
        // next menu is opened.
        assertEquals(renamed.getPath(), ((TextView) info.findViewById(R.id.m_path)).getText().toString());
        assertEquals("Mara Lind", ((TextView) info.findViewById(R.id.m_singer)).getText().toString());
        info.findViewById(R.id.btn_ok).performClick();

        editMenu(R.id.m_getpath);
        assertEquals(renamed.getPath(), ShadowToast.getTextOfLatestToast());

        editMenu(R.id.m_delete);
        CustomStyleDialog confirm = (CustomStyleDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog's OK button is found by its text in the window's view tree.
        buttonWithText(confirm.getWindow().getDecorView(), activity.getString(R.string.ok)).performClick();
        assertFalse(renamed.exists());
        assertEquals(0, finished().getAdapter().getCount());
        assertTrue(DBHelper.getInstance(activity).getDBCacheList().isEmpty());
    }

    @Test
    public void deletingTheRowBeforeThePlayingOneKeepsThatOneSelected() throws Exception {
        open();
        manager.downloadMusic(entry("x1", "Long Rain", "long_rain.mp3", false), activity);
        manager.downloadMusic(entry("m01", "Rain on the Roof", "rain_on_the_roof.mp3", false), activity);
        waitFor(events, "finish Long Rain");
        waitFor(events, "finish Rain on the Roof");
        // Marks list index 1 as playing. Deleting the first row shifts the playing index down to
        // 0.
        LocalMusicListFormat.musicPlayManager.setListsIndex(1);
        editMenu(R.id.m_delete);
        CustomStyleDialog confirm = (CustomStyleDialog) ShadowDialog.getLatestDialog();
        buttonWithText(confirm.getWindow().getDecorView(), activity.getString(R.string.ok)).performClick();
        assertEquals(0, LocalMusicListFormat.musicPlayManager.getListstIndex());
        // Resets the shared static index so later tests do not start with a song selected.
        LocalMusicListFormat.musicPlayManager.setListsIndex(-1);
    }

    /**
     * Opens the edit menu of the first finished row and clicks the given item. idle0 then runs the
     * work that click posted.
     */
    private void editMenu(int item) {
        row(finished(), 0).findViewById(R.id.edit_music).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(item).performClick();
        idle0();
    }

    private static void idle0() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree that returns the first Button whose text matches, or
     * null when there is none.
     */
    private static Button buttonWithText(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = buttonWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the audio ids of the playlist's members through the content resolver, in the order the
     * cursor returns them. An empty playlist gives an empty list.
     */
    private List<Long> playlistMembers(long playlistId) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    /**
     * Looks up the file path stored for one audio id, and returns null when no row has that id.
     */
    private String mediaStorePath(long audioId) {
        Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID + "=?",
                new String[]{String.valueOf(audioId)}, null);
        assertNotNull(cursor);
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path;
    }
}
