/*
 * Drives the folder browser that MainActivity's folders menu item shows, over the files
 * MusicTestHost writes. It enters the Music folder and checks the listing: a ".." entry, then
 * first.mp3, then second.mp3. It then plays a song by tapping its row, and goes back up through
 * "..". The list is the fragment's root view, and its adapter items are FileModel objects, read
 * here through their name field.
 */
package com.zallalor.timber.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.brinedor.videoplayer.R;
import com.zallalor.timber.MusicTestHost;
import com.zallalor.timber.activities.MainActivity;
import com.zallalor.timber.activities.NowPlayingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FilesFoldersFragmentTest {

    @Test
    public void folderBrowserEntersMusicAndPlaysASong() throws Exception {
        // The host comes first, so the songs are on disk and the service binder is registered
        // before the browser lists and plays.
        MusicTestHost host = new MusicTestHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_folders));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getView();

        // Music's position among the root's entries is not fixed, so it is found by name and kept
        // to compare with after going back up.
        int music = indexOf(list, "Music");
        list.performItemClick(null, music, 0);
        assertEquals("..", name(list, 0));
        assertEquals("first.mp3", name(list, 1));
        assertEquals("second.mp3", name(list, 2));

        // Cleared so that the next started activity read below is the one the song tap starts.
        shadowOf(activity).clearNextStartedActivities();
        list.performItemClick(null, 2, 0);
        assertEquals(DataSource.toDataSource(host.second.getAbsolutePath()), host.playing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), started.getComponent().getClassName());

        // Position 0 is "..", which lists the parent again; Music must be back at the same index.
        list.performItemClick(null, 0, 0);
        assertEquals(music, indexOf(list, "Music"));
    }

    private static String name(ListView list, int position) {
        return ((FileModel) list.getAdapter().getItem(position)).name;
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(name(list, i))) {
                return i;
            }
        }
        // -1 means no adapter item has that name.
        return -1;
    }
}
