/*
 * End-to-end Robolectric tests of the box. LockMainActivity starts CustomPinActivity for a result,
 * and the tests build that PIN screen themselves and enter the digits. They then hand its result
 * code back with receiveResult, because Robolectric does not launch or return between activities
 * by itself. The PIN tests cover first set-up with the security question, unlocking, forgot-PIN
 * and the menu changes. The video tests place files under external storage, register
 * MediaStoreProvider, then import, play, restore, delete and inspect hidden videos. freshBox
 * clears the box's store and cache directory, so no test sees data left by another.
 */
package com.brinedor.CustomCodeBox;

import static com.brinedor.CustomCodeBox.CustomPinActivityTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.host.MediaStoreProvider;
import com.brinedor.videoPlayer.VideoPlayerActivity;
import com.brinedor.videoPlayer.video.MediaInfoActivity;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.fragments.Videos.VideoModel;
import com.zallalor.timber.fragments.Videos.VideoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** The safe-box jobs, through LockMainActivity and CustomPinActivity as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class LockMainActivityTest {

    @Before
    public void freshBox() {
        // Reports external storage as mounted, so the box's storage-dependent code runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Drops the store's cached singleton, so the next instance() reads from disk.
        SaveDateManager.destroy();
        deleteTree(new File(TemplateFileCache.TEMP_RES_DIR));
    }

    private static void deleteTree(File f) {
        // listFiles gives null for a plain file or a missing path, so the walk also works when the
        // directory was never made.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                // Children go first, because File.delete fails on a directory that is not empty.
                deleteTree(c);
            }
        }
        f.delete();
    }

    static LockMainActivity openBox() {
        // After setup() the box has already asked for its PIN screen, which answerPin picks up.
        return Robolectric.buildActivity(LockMainActivity.class).setup().get();
    }

    /** Runs the PIN screen the box asked for with the given entries and hands its result back. */
    static CustomPinActivity answerPin(Activity box, int expectedType, String... pins) {
        // get (not peek) consumes the request, so each PIN screen is answered once and the next
        // call sees the box's next request.
        ShadowActivity.IntentForResult request = shadowOf(box).getNextStartedActivityForResult();
        assertEquals(CustomPinActivity.class.getName(), request.intent.getComponent().getClassName());
        // A default of -1 makes a request without a type fail the check.
        assertEquals(expectedType, request.intent.getIntExtra("type", -1));
        CustomPinActivity pin = Robolectric.buildActivity(CustomPinActivity.class, request.intent).setup().get();
        for (String p : pins) {
            enter(pin, p);
        }
        // The result is delivered only if the entries finished the screen. Otherwise the open
        // screen is returned, so the caller can keep entering, press back or use forgot.
        if (pin.isFinishing()) {
            shadowOf(box).receiveResult(request.intent, shadowOf(pin).getResultCode(), null);
        }
        return pin;
    }

    static void answerQuestion(String question, String answer) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title_msg2)).setText(question);
        ((EditText) dialog.findViewById(R.id.title_answer2)).setText(answer);
        dialog.findViewById(R.id.positiveButton).performClick();
        // The dialog closes only when the question and answer are accepted.
        assertFalse(dialog.isShowing());
    }

    /** Job 1 as a new user: PIN 1234 twice, question "pet?" / "rex". */
    static LockMainActivity firstVisit() {
        LockMainActivity box = openBox();
        // The new-PIN screen (type 0) takes the PIN and then its confirmation, and only then does
        // the box show its question dialog.
        answerPin(box, 0, "1234", "1234");
        answerQuestion("pet?", "rex");
        return box;
    }

    private static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    @Test
    public void firstVisitSetsPinAndQuestion() {
        LockMainActivity box = firstVisit();

        assertFalse(box.isFinishing());
        assertNotNull(pref("pinHash"));
        // Only a hash key is expected; the PIN digits are stored nowhere as a plain value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(box).getAll().containsValue("1234"));
        assertEquals("pet?", pref("passwordQuestion"));
        assertEquals("rex", pref("passwordAnswer"));
        // The hint is shown while the box holds no videos.
        assertTrue(box.findViewById(R.id.music_hint_layout).isShown());

        // the next visit asks to unlock, with "forgot PIN" offered
        LockMainActivity again = openBox();
        // peek leaves the request in place, so answerPin below still consumes it.
        ShadowActivity.IntentForResult request = shadowOf(again).peekNextStartedActivityForResult();
        assertTrue(request.intent.getBooleanExtra("showForgot", false));
        answerPin(again, 4, "1234");
        assertFalse(again.isFinishing());
    }

    @Test
    public void backOnTheFirstPinScreenClosesTheBox() {
        LockMainActivity box = openBox();
        // No entries, so the screen stays open for the back press.
        CustomPinActivity pin = answerPin(box, 0);
        pin.onBackPressed();
        // Delivered by hand, because answerPin only delivers a result for screens finished by its
        // own entries.
        shadowOf(box).receiveResult(pin.getIntent(), shadowOf(pin).getResultCode(), null);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).getResultCode());
        assertTrue(box.isFinishing());
    }

    @Test
    public void laterVisitUnlocksOnlyWithTheRightPin() {
        firstVisit();

        LockMainActivity box = openBox();
        // A wrong PIN keeps the unlock screen open, and the right one entered next on the same
        // screen then succeeds.
        CustomPinActivity pin = answerPin(box, 4, "1111");
        assertFalse(pin.isFinishing());
        enter(pin, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    @Test
    public void forgotPinWithTheRightAnswerLeadsToANewPin() {
        firstVisit();

        LockMainActivity box = openBox();
        CustomPinActivity pin = answerPin(box, 4);
        pin.findViewById(R.id.pin_forgot).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("pet?", ((TextView) dialog.findViewById(R.id.title_msg_enable)).getText().toString());
        ((EditText) dialog.findViewById(R.id.title_answer2)).setText("rex");
        dialog.findViewById(R.id.positiveButton).performClick();
        // The right answer ends the screen with code 3, and the box answers that by starting a
        // type-0 screen, which answerPin checks next.
        assertEquals(3, shadowOf(pin).getResultCode());
        shadowOf(box).receiveResult(pin.getIntent(), 3, null);

        answerPin(box, 0, "2468", "2468");
        assertFalse(box.isFinishing());
        LockMainActivity again = openBox();
        answerPin(again, 4, "2468");
        assertFalse(again.isFinishing());
    }

    @Test
    public void changePinFromTheMenu() {
        LockMainActivity box = firstVisit();

        box.onOptionsItemSelected(new RoboMenuItem(R.id.change_password));
        // The entries are, in order, the current PIN, the new PIN and its confirmation.
        answerPin(box, 2, "1234", "5678", "5678");
        assertEquals(box.getString(R.string.password_success), ShadowToast.getTextOfLatestToast());

        LockMainActivity again = openBox();
        // The old PIN no longer finishes the unlock screen, while the new one on a fresh box does.
        assertFalse(answerPin(again, 4, "1234").isFinishing());
        LockMainActivity third = openBox();
        assertTrue(answerPin(third, 4, "5678").isFinishing());
    }

    @Test
    public void changeQuestionFromTheMenu() {
        LockMainActivity box = firstVisit();

        box.onOptionsItemSelected(new RoboMenuItem(R.id.change_question));
        answerQuestion("city?", "oslo");
        assertEquals("city?", pref("passwordQuestion"));

        // The forgot dialog now checks the new answer, which shows the change replaced the stored
        // answer.
        CustomPinActivity pin = answerPin(openBox(), 4);
        pin.findViewById(R.id.pin_forgot).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title_answer2)).setText("oslo");
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(3, shadowOf(pin).getResultCode());
    }

    // ---- hiding videos: these need the MediaStore stand-in

    /** A video file under external storage, with the metadata the retriever reports for it. */
    private static File placeVideo(String relativePath, long length) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        out.close();
        // Only lengths above the 8 written bytes grow the file. setLength extends it without
        // writing the extra bytes.
        if (length > 8) {
            RandomAccessFile sparse = new RandomAccessFile(file, "rw");
            sparse.setLength(length);
            sparse.close();
        }
        String path = file.getAbsolutePath();
        // The retriever reports these values for the path. The row assertions expect 65000 ms as
        // "0:01:05" and the two sizes as "640x360".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        return file;
    }

    private static void startMediaStore() {
        // Registers the provider under the "media" authority, so MediaStore Uris resolve to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private static List<String> allVideos() {
        List<String> paths = new ArrayList<String>();
        for (VideoModel model : VideoUtils.getAllVideo(RuntimeEnvironment.getApplication())) {
            paths.add(model.filePath);
        }
        return paths;
    }

    /** The import button: the system picker hands back the video's content Uri. */
    private static void importByPicker(LockMainActivity box, File video) {
        Context app = RuntimeEnvironment.getApplication();
        // Looks up the row's _ID by file path, giving the same content Uri a real picker would
        // return.
        Cursor cursor = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?",
                new String[]{video.getAbsolutePath()}, null);
        assertTrue(cursor.moveToFirst());
        Uri picked = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
        cursor.close();

        box.findViewById(R.id.button_unlock_pin).performClick();
        ShadowActivity.IntentForResult request = shadowOf(box).getNextStartedActivityForResult();
        // The started intent carries the actual picker in its EXTRA_INTENT extra.
        Intent picker = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", picker.getType());
        shadowOf(box).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static ListView list(LockMainActivity box) {
        // Idling runs posted list updates. The fixed 480x800 measure and layout make the ListView
        // create its rows, since getChildAt finds none before layout.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) box.findViewById(R.id.listview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static VideoSaveModel hidden(int position) {
        // Position 0 is the most recently imported video, as the row order in the box list shows.
        return SaveDateManager.instance().getAllTemplates().get(position);
    }

    /** A new box holding first.mp4 and, above it, second.mp4. */
    private static LockMainActivity boxWithTwoVideos() throws IOException {
        // Length 0 leaves each file at its 8 header bytes.
        File first = placeVideo("Movies/first.mp4", 0);
        File second = placeVideo("Movies/second.mp4", 0);
        startMediaStore();
        LockMainActivity box = firstVisit();
        importByPicker(box, first);
        importByPicker(box, second);
        return box;
    }

    /** The row's context menu (opened from its button), then one of its items. */
    private static void contextItem(LockMainActivity box, int position, int itemId) {
        // The row's button opens its context menu and marks that row. The chosen item then acts on
        // the marked row.
        list(box).getChildAt(position).findViewById(R.id.apply).performClick();
        box.onContextItemSelected(new RoboMenuItem(itemId));
    }

    @Test
    public void importedVideoLeavesTheLibraryAndStaysInTheBox() throws IOException {
        File video = placeVideo("Movies/clip.mp4", 0);
        startMediaStore();
        assertTrue(allVideos().contains(video.getAbsolutePath()));
        LockMainActivity box = firstVisit();

        importByPicker(box, video);

        assertEquals(box.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
        // Importing moves the file into the box's cache directory and removes it from the
        // MediaStore listing.
        assertFalse(video.exists());
        assertTrue(new File(hidden(0).newPath).exists());
        assertTrue(hidden(0).newPath.startsWith(TemplateFileCache.TEMP_RES_DIR));
        assertFalse(allVideos().contains(video.getAbsolutePath()));
        View row = list(box).getChildAt(0);
        assertEquals("clip", text(row, R.id.txt_title));
        assertEquals("640x360", text(row, R.id.music_singer));
        assertEquals("0:01:05", text(row, R.id.music_info));
        assertFalse(box.findViewById(R.id.music_hint_layout).isShown());

        // close and reopen the app: the list is read back from the box's file store
        box.finish();
        // Drops the in-memory store, so the reopened box must read its list back from disk.
        SaveDateManager.destroy();
        LockMainActivity again = openBox();
        // A wrong PIN first, then the right one on the same screen, so the result is handed back
        // below by hand.
        CustomPinActivity pin = answerPin(again, 4, "1111");
        assertFalse(pin.isFinishing());
        enter(pin, "1234");
        shadowOf(again).receiveResult(pin.getIntent(), shadowOf(pin).getResultCode(), null);
        assertEquals(1, list(again).getChildCount());
        assertEquals("clip", text(list(again).getChildAt(0), R.id.txt_title));
    }

    @Test
    public void videoLargerThanTheFreeSpaceIsNotHidden() throws IOException {
        long free = Environment.getExternalStorageDirectory().getUsableSpace();
        // Adding 1 GiB (1L << 30 = 1073741824 bytes) makes the file larger than the free space
        // whatever that space is.
        File video = placeVideo("Movies/big.mp4", free + (1L << 30));
        startMediaStore();
        LockMainActivity box = firstVisit();

        importByPicker(box, video);

        assertEquals(box.getString(R.string.not_free_sdcard), ShadowToast.getTextOfLatestToast());
        assertTrue(video.exists());
        assertTrue(SaveDateManager.instance().getAllTemplates().isEmpty());
        // The file was not moved, so the test removes it itself.
        video.delete();
    }

    @Test
    public void tappingAHiddenVideoPlaysIt() throws IOException {
        File video = placeVideo("Movies/clip.mp4", 0);
        startMediaStore();
        LockMainActivity box = firstVisit();
        importByPicker(box, video);
        Uri hiddenUri = Uri.fromFile(new File(hidden(0).newPath));

        View row = list(box).getChildAt(0);
        // Both the icon and the whole row start the player on the hidden file, not on the original
        // path.
        row.findViewById(R.id.img_icon).performClick();
        Intent play = shadowOf(box).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(hiddenUri, play.getData());

        row.findViewById(R.id.music_item).performClick();
        assertEquals(hiddenUri, shadowOf(box).getNextStartedActivity().getData());
    }

    @Test
    public void restorePutsTheVideoBackInTheLibrary() throws IOException {
        File video = placeVideo("Movies/clip.mp4", 0);
        startMediaStore();
        LockMainActivity box = firstVisit();
        importByPicker(box, video);
        File hiddenFile = new File(hidden(0).newPath);

        // Item 2 is the one this restore test expects to move the file back.
        contextItem(box, 0, 2);

        assertTrue(video.exists());
        assertFalse(hiddenFile.exists());
        assertTrue(allVideos().contains(video.getAbsolutePath()));
        assertEquals(0, list(box).getChildCount());
        assertTrue(box.findViewById(R.id.music_hint_layout).isShown());
        // The toast is the string resource followed directly by the restored path.
        assertEquals(box.getString(R.string.menu_undo_file) + video.getAbsolutePath(),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheHiddenFileAndItsEntry() throws IOException {
        LockMainActivity box = boxWithTwoVideos();
        // second.mp4 was imported last, so it is at position 0 and first.mp4 is at 1.
        File secondHidden = new File(hidden(0).newPath);
        File firstHidden = new File(hidden(1).newPath);

        contextItem(box, 0, 3);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets deletion work posted to the main looper finish before the files are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(secondHidden.exists());
        assertTrue(firstHidden.exists());
        assertEquals(1, list(box).getChildCount());
        assertEquals("first", text(list(box).getChildAt(0), R.id.txt_title));
        SaveDateManager.destroy();
        // Reloading from disk shows that the removed entry was also removed from the saved list.
        assertEquals(1, SaveDateManager.instance().getAllTemplates().size());
        assertEquals(firstHidden.getAbsolutePath(), hidden(0).newPath);
    }

    @Test
    public void infoOpensTheMediaInfoScreen() throws IOException {
        File video = placeVideo("Movies/clip.mp4", 0);
        startMediaStore();
        LockMainActivity box = firstVisit();
        importByPicker(box, video);

        contextItem(box, 0, 4);

        Intent info = shadowOf(box).getNextStartedActivity();
        assertEquals(MediaInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(hidden(0).newPath, info.getStringExtra("path"));
    }

    @Test
    public void longPressActsOnThePressedRow() throws IOException {
        LockMainActivity box = boxWithTwoVideos();
        list(box).getChildAt(0).findViewById(R.id.apply).performClick();

        // The menu is first opened from row 0's button and then by a long press on row 1. Info
        // must act on row 1, the row whose menu was opened last.
        list(box).getChildAt(1).showContextMenu(); // what a long-press on the row does
        box.onContextItemSelected(new RoboMenuItem(4));

        assertEquals(hidden(1).newPath, shadowOf(box).getNextStartedActivity().getStringExtra("path"));
    }
}
