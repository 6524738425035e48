/*
 * Exercises the video library over three small MP4 files whose metadata and middle frames are
 * registered with the retriever shadow. The tests cover listing, sorting, renaming, deleting,
 * folders, watch history, the info screen and search, plus rescans and screen exits that overlap
 * background work. Screens load on their own threads and post results to the main looper, so the
 * helpers sleep and idle in loops instead of running tasks directly. Some tests hold the monitor
 * of the image loader's memory cache or of VLCInstance.class to keep a background thread waiting
 * at a known step. They then close the screen and check, through a default uncaught-exception
 * handler, that no thread threw.
 */
package com.zallalor.timber.fragments.Videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinedor.host.MediaStoreProvider;
import com.brinedor.videoPlayer.VideoPlayerActivity;
import com.brinedor.videoPlayer.util.VLCInstance;
import com.brinedor.videoPlayer.video.MediaInfoActivity;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.activities.MainActivity;
import com.zallalor.timber.fragments.MainFragment;
import com.zallalor.timber.fragments.Videos.Helper.SimpleItemTouchHelperCallback;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The video library jobs from the home screen, with three videos on external storage: two in
 * Movies, one in Camera.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    private Context mContext;
    /**
     * Durations are 60 s for alpha, 120 s for beta and 30 s for gamma, so each length is distinct
     * for the sort test.
     */
    private File mAlpha;
    private File mBeta;
    private File mGamma;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        mAlpha = placeVideo(new File(root, "Movies/alpha.mp4"), 60000);
        mBeta = placeVideo(new File(root, "Movies/beta.mp4"), 120000);
        mGamma = placeVideo(new File(root, "Camera/gamma.mp4"), 30000);
        // Registered after the files are written, under the "media" authority that MediaStore URIs
        // use.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Test
    public void allVideosListsThemAndTapPlaysAndRecordsHistory() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView videos = (TextView) activity.findViewById(R.id.home_fm_count_songs);
        TextView history = (TextView) activity.findViewById(R.id.home_fm_count_videos);
        // Up to 200 settles, about 4 seconds of sleep, until the history counter gets text. "3
        // videos" then shows the provider listed all three files.
        for (int i = 0; i < 200 && history.getText().length() == 0; i++) {
            settle();
        }
        assertEquals("3 videos", videos.getText().toString());
        assertEquals("0 videos", history.getText().toString());

        // A record at 60000 ms is half of beta's 120000 ms. Its row must show a progress bar at
        // 50, and playing it must resume from 60000.
        VideoUtils.insertHistory(mContext, new HistoryModel(mBeta.getPath(), "60000"));
        activity.findViewById(R.id.home_fm_btn_songs).performClick();
        RecyclerView list = waitForRows(activity, R.id.jy_videoRecyclerView, 3);

        View beta = row(list, "beta.mp4");
        // 120000 ms is shown as hours:minutes:seconds, 0:02:00.
        assertEquals("0:02:00", text(beta, R.id.jy_videoduration));
        // Width and height from the registered metadata, joined by the multiplication sign.
        assertEquals("320×240", text(beta, R.id.jy_videoresolutioin));
        ProgressBar progress = (ProgressBar) beta.findViewById(R.id.jy_video_progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(50, progress.getProgress());
        // Alpha has no history record, so its progress bar is hidden.
        assertEquals(View.GONE, row(list, "alpha.mp4").findViewById(R.id.jy_video_progressBar).getVisibility());

        beta.performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), played.getComponent().getClassName());
        assertEquals(Uri.fromFile(mBeta), played.getData());
        // The resume point travels as a long extra under EXTRA_POSITION.
        assertEquals(60000L, played.getLongExtra(VideoPlayerActivity.EXTRA_POSITION, 0));

        row(list, "alpha.mp4").performClick();
        assertEquals(Uri.fromFile(mAlpha), shadowOf(activity).getNextStartedActivity().getData());
        // Playing a row writes its path into the history, which getHistory then returns.
        assertEquals(mAlpha.getPath(), VideoUtils.getHistory(mContext).get(1).path);
    }

    @Test
    public void sortMenuOrdersAllVideos() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.home_fm_btn_songs).performClick();
        RecyclerView list = waitForRows(activity, R.id.jy_videoRecyclerView, 3);

        // Sorting by length puts gamma (30 s) first and beta (120 s) last, with alpha between.
        shadowOf(activity).clickMenuItem(R.id.sort_by_length);
        settle();
        assertEquals("gamma.mp4", text(list.getChildAt(0), R.id.jy_videotitle));
        assertEquals("beta.mp4", text(list.getChildAt(2), R.id.jy_videotitle));
    }

    @Test
    public void rowMenuRenamesRefusesClashAndDeletes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.home_fm_btn_songs).performClick();
        RecyclerView list = waitForRows(activity, R.id.jy_videoRecyclerView, 3);

        chooseFromRowMenu(row(list, "alpha.mp4"), R.id.popup_video_rename);
        // "beta" clashes with beta.mp4 in the same folder, so a toast with the multipledName text
        // followed by the name is shown and alpha keeps its name.
        answerDialog("beta");
        assertEquals(activity.getString(R.string.multipledName) + "beta", ShadowToast.getTextOfLatestToast());
        assertTrue(mAlpha.exists());

        chooseFromRowMenu(row(list, "alpha.mp4"), R.id.popup_video_rename);
        // The new name keeps the folder and the .mp4 extension. The provider row must move from
        // the old path to the new one, leaving one row for delta and none for alpha.
        answerDialog("delta");
        File delta = new File(mAlpha.getParentFile(), "delta.mp4");
        assertFalse(mAlpha.exists());
        assertTrue(delta.exists());
        assertEquals(1, videoRows(delta));
        assertEquals(0, videoRows(mAlpha));

        // Lets the list rebind the renamed row before it is looked up by its new title.
        settle();
        // Playing delta first gives it a history record, so the delete can be checked to remove
        // that record too.
        row(list, "delta.mp4").performClick();
        assertNotNull(VideoUtils.getTheRecord(mContext, delta.getPath()));
        chooseFromRowMenu(row(list, "delta.mp4"), R.id.popup_video_delete);
        // The delete dialog has no text box, so null only presses its positive button.
        answerDialog(null);
        assertFalse(delta.exists());
        assertEquals(0, videoRows(delta));
        assertNull(VideoUtils.getTheRecord(mContext, delta.getPath()));
        // The deleted row must leave the list, so the wait is for 2 rows.
        waitForRows(activity, R.id.jy_videoRecyclerView, 2);
    }

    @Test
    public void foldersListCountsAndOpenOneFolder() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The album page lists one row per folder, Movies and Camera, each titled with the
        // folder's full path.
        activity.jumpToPage(MainActivity.JumpPageType.jpt_album);
        RecyclerView folders = waitForRows(activity, R.id.jy_collectionRecyclerView, 2);
        String movies = mAlpha.getParent();
        View moviesRow = row(folders, movies);
        // Movies holds alpha and beta, Camera only gamma.
        assertEquals("2", text(moviesRow, R.id.jy_collection_item_number));
        assertEquals("1", text(row(folders, mGamma.getParent()), R.id.jy_collection_item_number));
        CollectionAdapter adapter = (CollectionAdapter) folders.getAdapter();
        // Thumbnails come from a separate task after the rows appear. The loop waits until the
        // second folder's is set, then every folder must have one.
        for (int i = 0; i < 200 && ((CollectionModel) adapter.collectionList.get(1)).thumbnail == null; i++) {
            settle();
        }
        for (Object folder : adapter.collectionList) {
            assertNotNull(((CollectionModel) folder).thumbnail);
        }

        moviesRow.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionVideoActivity.class.getName(), open.getComponent().getClassName());
        CollectionVideoActivity folder = Robolectric.buildActivity(CollectionVideoActivity.class, open).setup().get();
        // The folder screen lists only that folder's videos; row throws when a title is missing,
        // so these calls act as the checks.
        RecyclerView videos = waitForRows(folder, R.id.jy_collection_video_recyclerView, 2);
        row(videos, "alpha.mp4");
        row(videos, "beta.mp4");

        chooseFromRowMenu(row(videos, "beta.mp4"), R.id.popup_video_info);
        Intent info = shadowOf(folder).getNextStartedActivity();
        assertEquals(MediaInfoActivity.class.getName(), info.getComponent().getClassName());
        // The info screen receives the file's path in the "path" extra.
        assertEquals(mBeta.getPath(), info.getStringExtra("path"));
    }

    @Test
    public void historyNewestFirstResumesSwipesAndClears() throws Exception {
        VideoUtils.insertHistory(mContext, new HistoryModel(mAlpha.getPath(), "0"));
        VideoUtils.insertHistory(mContext, new HistoryModel(mGamma.getPath(), "0"));
        // Inserted as alpha, gamma, beta. The history screen shows the newest first, so beta is at
        // the top and alpha at position 2.
        VideoUtils.insertHistory(mContext, new HistoryModel(mBeta.getPath(), "45000"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.home_fm_btn_downloadedlist).performClick();
        RecyclerView list = waitForRows(activity, R.id.jy_history_recyclerView, 3);
        assertEquals("beta.mp4", text(list.getChildAt(0), R.id.jy_videotitle));
        assertEquals("alpha.mp4", text(list.getChildAt(2), R.id.jy_videotitle));

        list.getChildAt(0).performClick();
        // Tapping beta must resume from its stored 45000 ms.
        assertEquals(45000L, shadowOf(activity).getNextStartedActivity()
                .getLongExtra(VideoPlayerActivity.EXTRA_POSITION, 0));

        // The swipe is made by calling the touch-helper callback directly with the holder at
        // position 2, alpha's row. That must remove alpha's record and leave two.
        new SimpleItemTouchHelperCallback((HistoryAdapter) list.getAdapter())
                .onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.END);
        assertNull(VideoUtils.getTheRecord(mContext, mAlpha.getPath()));
        assertEquals(2, VideoUtils.getHistory(mContext).size());

        RoboMenu menu = new RoboMenu(activity);
        // The activity fills a RoboMenu, and its clear-history item is taken as the last one
        // added. Selecting it must empty the history and show the empty note.
        activity.onCreateOptionsMenu(menu);
        MenuItem clear = menu.getItem(menu.size() - 1);
        assertEquals(activity.getString(R.string.clear_history), clear.getTitle().toString());
        activity.onOptionsItemSelected(clear);
        assertEquals(0, VideoUtils.getHistory(mContext).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.jy_empty_note).getVisibility());
    }

    @Test
    public void infoShowsTheFile() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.home_fm_btn_songs).performClick();
        RecyclerView list = waitForRows(activity, R.id.jy_videoRecyclerView, 3);
        chooseFromRowMenu(row(list, "gamma.mp4"), R.id.popup_video_info);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity info = Robolectric.buildActivity(MediaInfoActivity.class, intent).setup().get();
        assertTrue(text(info.getWindow().getDecorView(), R.id.media_info_path).contains(mGamma.getPath()));
        assertTrue(text(info.getWindow().getDecorView(), R.id.media_info_name).contains("gamma.mp4"));
        // 30000 ms is shown as 0:00:30.
        assertTrue(text(info.getWindow().getDecorView(), R.id.media_info_duration).contains("0:00:30"));
        assertTrue(text(info.getWindow().getDecorView(), R.id.media_info_resolution).contains("320×240"));
        assertTrue(text(info.getWindow().getDecorView(), R.id.media_info_codec).contains("mp4"));
    }

    @Test
    public void searchFiltersByTitleAndTapPlays() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search_videos));
        settle();
        ((EditText) activity.findViewById(R.id.search_video_input)).setText("ALP");
        RecyclerView list = waitForRows(activity, R.id.search_video_list, 1);
        assertEquals("alpha.mp4", text(list.getChildAt(0), R.id.jy_videotitle));

        list.getChildAt(0).performClick();
        assertEquals(Uri.fromFile(mAlpha), shadowOf(activity).getNextStartedActivity().getData());
        // Playing from the search list must also record the video in the history.
        assertNotNull(VideoUtils.getTheRecord(mContext, mAlpha.getPath()));
    }

    @Test
    public void allVideosRescanShowsNoRowsBeforeTheMainThreadTakesThem() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.home_fm_btn_songs).performClick();
        RecyclerView list = waitForRows(activity, R.id.jy_videoRecyclerView, 3);
        // Removing gamma's provider row and asking for a reload must leave the adapter at 3 rows
        // after the reload thread's time, because the new list is only taken on the main thread.
        // After the looper runs, it must drop to 2.
        forget(mGamma);
        ((MainFragment) shown(activity, R.id.fragment_container)).setNeedReloadData(true);
        assertEquals(3, rowsWhileReloading(list));
        waitForRows(activity, R.id.jy_videoRecyclerView, 2);
    }

    @Test
    public void foldersRescanShowsNoRowsBeforeTheMainThreadTakesThem() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.jumpToPage(MainActivity.JumpPageType.jpt_album);
        RecyclerView folders = waitForRows(activity, R.id.jy_collectionRecyclerView, 2);
        forget(mGamma);
        ((MainFragment) shown(activity, R.id.fragment_container)).setNeedReloadData(true);
        // The folder list keeps its 2 rows until the main thread runs; then Camera, now empty of
        // known videos, drops out.
        assertEquals(2, rowsWhileReloading(folders));
        waitForRows(activity, R.id.jy_collectionRecyclerView, 1);
    }

    @Test
    public void folderVideosRescanShowsNoRowsBeforeTheMainThreadTakesThem() throws Exception {
        CollectionVideoActivity folder = Robolectric.buildActivity(CollectionVideoActivity.class, open(mAlpha)).setup().get();
        RecyclerView videos = waitForRows(folder, R.id.jy_collection_video_recyclerView, 2);
        forget(mAlpha);
        ((CollectionVideoFragment) shown(folder, R.id.collection_video_container)).reloadData();
        assertEquals(2, rowsWhileReloading(videos));
        waitForRows(folder, R.id.jy_collection_video_recyclerView, 1);
    }

    @Test
    public void historyReloadShowsNoRowsBeforeTheMainThreadTakesThem() throws Exception {
        VideoUtils.insertHistory(mContext, new HistoryModel(mAlpha.getPath(), "0"));
        VideoUtils.insertHistory(mContext, new HistoryModel(mBeta.getPath(), "0"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.home_fm_btn_downloadedlist).performClick();
        RecyclerView list = waitForRows(activity, R.id.jy_history_recyclerView, 2);
        // The history reload must keep both rows until the main thread applies the list without
        // alpha's record.
        VideoUtils.deleteOneHistoryRecord(mContext, mAlpha.getPath());
        ((HistoryFragment) shown(activity, R.id.fragment_container)).reloadData();
        assertEquals(2, rowsWhileReloading(list));
        waitForRows(activity, R.id.jy_history_recyclerView, 1);
    }

    @Test
    public void folderThumbnailsStopWhenTheScreenIsLeft() throws Exception {
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        for (File video : new File[]{mAlpha, mBeta, mGamma}) {
            // Each thumbnail is cached under the video's path plus "_". Removing these makes the
            // thumbnail task load and store them again instead of finding them.
            cache.remove(video.getPath() + "_");
        }
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView folders = leaveWhileThumbnailing(controller, new Callable<RecyclerView>() {
            @Override
            public RecyclerView call() throws Exception {
                controller.get().jumpToPage(MainActivity.JumpPageType.jpt_album);
                RecyclerView list = waitForRows(controller.get(), R.id.jy_collectionRecyclerView, 2);
                // a second scan starts its thumbnail task while the first one's still waits
                ((MainFragment) shown(controller.get(), R.id.fragment_container)).setNeedReloadData(true);
                // Also gives the second scan's thread 300 ms before settle runs what it posted.
                rowsWhileReloading(list);
                settle();
                return list;
            }
        });
        List<?> rows = ((CollectionAdapter) folders.getAdapter()).collectionList;
        // After leaving, the first folder's row must hold a thumbnail. The second must hold none,
        // and nothing may be cached for its first video.
        assertNotNull(((CollectionModel) rows.get(0)).thumbnail);
        assertNull(((CollectionModel) rows.get(1)).thumbnail);
        assertNull(cache.get(((CollectionModel) rows.get(1)).videoList.get(0).filePath + "_"));
    }

    @Test
    public void folderVideoThumbnailsStopWhenTheScreenIsLeft() throws Exception {
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        cache.remove(mAlpha.getPath() + "_");
        cache.remove(mBeta.getPath() + "_");
        final ActivityController<CollectionVideoActivity> controller = Robolectric.buildActivity(CollectionVideoActivity.class, open(mAlpha));
        leaveWhileThumbnailing(controller, new Callable<RecyclerView>() {
            @Override
            public RecyclerView call() throws Exception {
                return waitForRows(controller.setup().get(), R.id.jy_collection_video_recyclerView, 2);
            }
        });
        // only the row the task was at when the screen was left
        assertTrue((cache.get(mAlpha.getPath() + "_") == null) != (cache.get(mBeta.getPath() + "_") == null));
    }

    @Test
    public void leavingTheFoldersBeforeTheirScanEndsDoesNotCrash() throws Exception {
        // The handler goes in before the activity, so a throw on any thread during the test is
        // kept.
        Throwable[] crash = catchCrashes();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        synchronized (VLCInstance.class) { // the scan waits at its first video
            activity.jumpToPage(MainActivity.JumpPageType.jpt_album);
            settle();
            settle();
            // The fragment leaves while the scan still waits, and the 20 settles after the lock is
            // released let the scan end and post into the removed screen.
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        for (int i = 0; i < 20; i++) {
            settle();
        }
        assertNoCrash(crash);
    }

    @Test
    public void folderScreensClosedAfterTheirRowsCameWhileStoppedDoNotCrash() throws Exception {
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Each screen is opened inside the held locks by its Runnable: the folder list through
        // jumpToPage, and the folder screen through setup.
        closeAfterRowsCameWhileStopped(main, new Runnable() {
            @Override
            public void run() {
                main.get().jumpToPage(MainActivity.JumpPageType.jpt_album);
            }
        });
        final ActivityController<CollectionVideoActivity> folder = Robolectric.buildActivity(CollectionVideoActivity.class, open(mAlpha));
        closeAfterRowsCameWhileStopped(folder, new Runnable() {
            @Override
            public void run() {
                folder.setup();
            }
        });
    }

    // a small file with the metadata and the middle frame the media framework would read from it
    private static File placeVideo(File file, long durationMs) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // 1024 zero bytes only make the file exist; everything the app reads about it comes from
        // the retriever shadow, keyed by the absolute path.
        out.write(new byte[1024]);
        out.close();
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        // The frame time is in microseconds at half the duration; for 60000 ms that is 60000 ×
        // 1000 / 2 = 30,000,000 µs.
        ShadowMediaMetadataRetriever.addFrame(source, durationMs * 1000 / 2,
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        return file;
    }

    // lets the screens' loader threads finish and runs what they posted to the main thread
    private static void settle() throws InterruptedException {
        // The sleep gives other threads real time. idleFor then moves the paused main looper's
        // clock on by 20 ms and runs everything due, including posts delayed within that window.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static RecyclerView waitForRows(Activity activity, int listId, int rows) throws InterruptedException {
        RecyclerView list = null;
        // Up to 300 settles, about 6 seconds. Both the adapter's count and the laid-out children
        // must match, since layout comes after the adapter changes; the final assertion reports
        // the child count when time runs out.
        for (int i = 0; i < 300; i++) {
            settle();
            list = (RecyclerView) activity.findViewById(listId);
            if (list != null && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows) {
                break;
            }
        }
        assertEquals(rows, list.getChildCount());
        return list;
    }

    /**
     * Searches only laid-out children and matches either a video title or a folder title; an
     * unknown title fails the test.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(text(row, R.id.jy_videotitle)) || title.equals(text(row, R.id.jy_collectiontitle))) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Null when the view lacks that id, so row can try the collection title on video rows and
        // the video title on folder rows.
        return view == null ? null : view.getText().toString();
    }

    /**
     * Opens the row's popup and finds its list inside the latest PopupWindow. It then clicks the
     * item whose menu id matches, passing the adapter's item id, and settles so the chosen action
     * runs.
     */
    private static void chooseFromRowMenu(View row, int itemId) throws InterruptedException {
        row.findViewById(R.id.popup_menu).performClick();
        settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Depth-first walk that returns the first ListView found, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    // types the text into the dialog's box, when given, and presses its positive button
    private static void answerDialog(String input) throws InterruptedException {
        // The latest shown dialog, cast to the support AlertDialog so its positive button can be
        // read.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null) {
            ((EditText) findEditText(dialog.getWindow().getDecorView())).setText(input);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Depth-first walk that returns the first EditText found, or null.
     */
    private static View findEditText(View view) {
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Intent open(File video) {
        // The folder screen takes the folder's path in the "key" extra.
        return new Intent(mContext, CollectionVideoActivity.class).putExtra("key", video.getParent());
    }

    /**
     * Deletes only the provider row for the path and leaves the file on disk, so the next scan
     * sees one video fewer.
     */
    private void forget(File video) {
        mContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{video.getPath()});
    }

    private static Fragment shown(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    // the rows the list's adapter holds once the reload thread has had time to end, before the
    // main thread runs what it posted
    private static int rowsWhileReloading(RecyclerView list) throws InterruptedException {
        // 300 ms is the time given to the reload thread; the main looper is not idled, so whatever
        // it posted has not been applied yet.
        Thread.sleep(300);
        return list.getAdapter().getItemCount();
    }

    // opens the screen while holding the thumbnail cache, so that its thumbnail task waits at its
    // first row, and closes the screen before letting the task go on, which must not crash then
    private static RecyclerView leaveWhileThumbnailing(ActivityController<?> controller,
            Callable<RecyclerView> open) throws Exception {
        Throwable[] crash = catchCrashes();
        RecyclerView list;
        // While this thread holds the cache's monitor, the screen's thumbnail task waits there.
        // open.call can still settle, since that needs only the main looper.
        synchronized (ImageLoader.getInstance().getMemoryCache()) {
            list = open.call();
            // 500 ms lets the thumbnail task reach the cache and wait, then the screen is
            // destroyed before the lock is let go.
            Thread.sleep(500);
            controller.pause().stop().destroy();
        }
        // After release, 500 ms lets the task go on against the destroyed screen before crashes
        // are checked.
        Thread.sleep(500);
        assertNoCrash(crash);
        return list;
    }

    // opens the screen and stops it while its scan waits at its first video, so that the rows come
    // while it is stopped and start a thumbnail task, which waits at the thumbnail cache until the
    // screen is closed, and must not crash then
    private static void closeAfterRowsCameWhileStopped(ActivityController<?> controller, Runnable open)
            throws Exception {
        Throwable[] crash = catchCrashes();
        // The cache lock is taken outside the VLCInstance lock. Leaving the inner block lets the
        // scan post its rows while the screen is stopped, and the 20 settles deliver them. The
        // thumbnail task they start then waits on the cache until after destroy.
        synchronized (ImageLoader.getInstance().getMemoryCache()) {
            synchronized (VLCInstance.class) {
                open.run();
                settle();
                controller.pause().stop();
            }
            for (int i = 0; i < 20; i++) {
                settle();
            }
            controller.destroy();
        }
        Thread.sleep(500);
        assertNoCrash(crash);
    }

    // keeps what any thread throws and doesn't catch, for assertNoCrash
    private static Throwable[] catchCrashes() {
        // A one-element array lets the anonymous handler store the throwable; a later throw
        // replaces an earlier one.
        final Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crash[0] = e;
            }
        });
        return crash;
    }

    private static void assertNoCrash(Throwable[] crash) {
        // The handler is removed before the assertion, so it is gone even when the assertion
        // fails.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }

    private int videoRows(File file) {
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Video.Media.DATA + "=?", new String[]{file.getPath()}, null);
        try {
            // The number of provider rows whose DATA equals this exact path; the cursor is closed
            // in finally.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
