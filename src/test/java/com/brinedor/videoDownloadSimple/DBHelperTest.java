/*
 * Checks that DBHelper's read and save methods close every cursor they open. StrictMode's
 * leaked-SQLite detection is turned on with a listener that keeps only violations naming this
 * app's database file. The test runs each helper method once, then repeatedly forces garbage
 * collection and finalization so that any dropped cursor is reported before the policy is reset.
 */
package com.brinedor.videoDownloadSimple;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.StrictMode;
import android.os.strictmode.Violation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void readsAndSavesCloseTheirCursors() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final String database = context.getDatabasePath(DbConstants.DB_NAME).getPath();
        // A cursor dropped unclosed is reported when the garbage collector finalizes it.
        final List<String> leaks = Collections.synchronizedList(new ArrayList<String>());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                .penaltyListener(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        command.run();
                    }
                }, new StrictMode.OnVmViolationListener() {
                    @Override
                    public void onVmViolation(Violation v) {
                        // Filtering by database path ignores leaks from other databases;
                        // String.valueOf turns a null message into "null" instead of throwing.
                        if (String.valueOf(v.getMessage()).contains(database)) {
                            leaks.add(v.getMessage());
                        }
                    }
                }).build());
        DBHelper db = new DBHelper(context);
        // The saved entry comes from DownloadManagerTest's entry helper.
        db.saveDownloadMusic(DownloadManagerTest.entry("m01", "Rain on the Roof", "rain_on_the_roof.mp3", false));
        db.getDBCacheList();
        db.getNotCompleteList();
        db.saveFavorite(new FavoriteWebSite("Rain", "http://rain.example/"));
        db.getFavoriteWebSites();
        // Repeating collection and finalization five times, with short pauses, gives finalizers
        // several chances to run.
        for (int i = 0; i < 5; i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(50);
        }
        // Restoring the lax policy stops leak detection from carrying into later tests.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);

        // Passing the list as the message prints the collected leak reports when the check fails.
        assertEquals(leaks.toString(), 0, leaks.size());
    }
}
